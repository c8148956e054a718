/*
 * TransportException subtype that only wraps a cause and can be caught separately from its parent.
 */
package org.jalvirix.updatesys.transport;

public class UpdateServerOfflineException extends TransportException {

    public UpdateServerOfflineException(Throwable cause) {
        super(cause);
    }

}
