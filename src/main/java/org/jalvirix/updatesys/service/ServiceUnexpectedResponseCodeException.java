/*
 * Reports a reply to an execution request other than 200 or 403, keeping the status code and using
 * the error body as the message.
 */
package org.jalvirix.updatesys.service;

@SuppressWarnings("serial")
public final class ServiceUnexpectedResponseCodeException extends ServiceExecutionExeption {
    public final int responseCode;

    public ServiceUnexpectedResponseCodeException(final int responseCode, String error) {
        super(error);
        this.responseCode = responseCode;
    }
}
