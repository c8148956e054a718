/*
 * Signals that the service answered an execution request with HTTP 403.
 */
package org.jalvirix.updatesys.service;

public final class ServiceBadSignatureException extends ServiceExecutionExeption {
    public ServiceBadSignatureException() {
        super("Bad signature");
    }
}
