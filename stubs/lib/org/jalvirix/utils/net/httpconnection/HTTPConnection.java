// Replacement of the unavailable utility library: one HTTP request and its response.
package org.jalvirix.utils.net.httpconnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

/**
 * Set up the request, then connect(), which sends it (after the body written to
 * getOutputStream(), if any) and reads the response head. Status and headers stay readable after a
 * failure and after disconnect(). Header names are case-insensitive.
 */
public interface HTTPConnection {

    URL getURL();

    void setRequestMethod(String method);

    void setRequestProperty(String key, String value);

    void setConnectTimeout(int ms);

    void setReadTimeout(int ms);

    void setSSLTrustALL(boolean trustAll);

    OutputStream getOutputStream() throws IOException;

    void connect() throws IOException;

    /**
     * @return the status code, or -1 while no response has been read
     */
    int getResponseCode();

    String getResponseMessage();

    String getHeaderField(String name);

    /**
     * @return all values of that header, null if it is missing
     */
    List<String> getHeaderFields(String name);

    /**
     * @return the Content-Length, or -1 if unknown
     */
    long getContentLength();

    /**
     * The response body; for an error status the error body (empty if there is none).
     */
    InputStream getInputStream() throws IOException;

    void disconnect();
}
