// Replacement of the unavailable utility library: an HTTP-level failure with its connection.
package org.jalvirix.utils.net.BasicHTTP;

import java.io.IOException;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;

public class BasicHTTPException extends IOException {

    private final HTTPConnection connection;

    public BasicHTTPException(HTTPConnection connection, String message) {
        super(message);
        this.connection = connection;
    }

    public BasicHTTPException(HTTPConnection connection, Throwable cause) {
        super(cause);
        this.connection = connection;
    }

    /**
     * Status and headers of the failed response stay readable here.
     */
    public HTTPConnection getConnection() {
        return connection;
    }
}
