/*
 * Status response that adds a uid string.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

public interface UIDResponseInterface extends ServerResponseInterface {
    public String getUid();
}
