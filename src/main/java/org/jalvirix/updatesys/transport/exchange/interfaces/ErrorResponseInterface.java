/*
 * Error response that carries an ErrorCode along with the status and revision data of both
 * parents.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.ErrorCode;

public interface ErrorResponseInterface extends ServerResponseInterface, RevisionResponseInterface {
    public ErrorCode getErrorCode();
}
