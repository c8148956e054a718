/*
 * Contract for an object that carries data to sign, properties to ignore, signature state and
 * details.
 */
package org.jalvirix.updatesys.transport.exchange.signature;

public interface JSONSigned {

    Object _getDataToSend();

    String[] _getPropertiesToIgnore();

    boolean _isSignatureVerified();

    String _getSignatureDescription();

    String _getSignatureID();

    String _getRepo();

    boolean updateSignature(Signature signature);

}
