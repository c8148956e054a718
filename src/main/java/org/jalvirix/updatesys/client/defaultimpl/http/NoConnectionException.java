package org.jalvirix.updatesys.client.defaultimpl.http;

import org.jalvirix.updatesys.transport.TransportException;

/**
 * The server could not be reached at all (no route, no proxy that works).
 */
public class NoConnectionException extends TransportException {

    public NoConnectionException(final String message) {
        super(message);
    }

    public NoConnectionException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public NoConnectionException(final Throwable cause) {
        super(cause);
    }
}
