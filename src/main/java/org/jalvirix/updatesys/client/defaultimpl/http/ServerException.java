package org.jalvirix.updatesys.client.defaultimpl.http;

import org.jalvirix.updatesys.transport.TransportException;

/**
 * The update server itself (its answer carries the JCGI header) refused the request.
 */
public class ServerException extends TransportException {

    public ServerException(final Throwable cause) {
        super(cause);
    }
}
