// Replacement of the unavailable utility library: a response code outside the allowed ones.
package org.jalvirix.utils.net.BasicHTTP;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;

public class InvalidResponseCode extends BasicHTTPException {

    private final int code;

    /**
     * @param content
     *            the response body, may be null; its start goes into the message
     */
    public InvalidResponseCode(HTTPConnection connection, String content) {
        super(connection, describe(connection) + (content == null || content.isEmpty() ? "" : ": " + (content.length() > 200 ? content.substring(0, 200) + "..." : content)));
        this.code = connection.getResponseCode();
    }

    public InvalidResponseCode(HTTPConnection connection, Throwable cause) {
        super(connection, cause);
        this.code = connection.getResponseCode();
    }

    private static String describe(HTTPConnection connection) {
        return "Invalid ResponseCode " + connection.getResponseCode() + " " + connection.getResponseMessage() + " for " + connection.getURL();
    }

    public int getCode() {
        return code;
    }
}
