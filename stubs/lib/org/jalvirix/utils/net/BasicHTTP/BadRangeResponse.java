// Replacement of the unavailable utility library: the server did not resume at the requested byte.
package org.jalvirix.utils.net.BasicHTTP;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;

public class BadRangeResponse extends BasicHTTPException {

    public BadRangeResponse(HTTPConnection connection, long resumePosition) {
        super(connection, "Bad range response " + connection.getResponseCode() + " (Content-Range: " + connection.getHeaderField("Content-Range") + ") to a resume at " + resumePosition + " for " + connection.getURL());
    }
}
