// Replacement of the unavailable utility library: blocking HTTP GET/POST client with proxy support.
package org.jalvirix.utils.net.BasicHTTP;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.DownloadProgress;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPConnectionImpl;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * One request at a time; the last connection stays available through getConnection(). A response
 * code outside setAllowedResponseCodes (default 200) raises createInvalidResponseCodeException. A
 * download with a resume position asks for "Range: bytes=N-" and raises BadRangeResponse unless
 * the server answers 206 starting at N.
 */
public class BasicHTTP {

    private static final Pattern         CONTENT_RANGE        = Pattern.compile("(?i)\\s*bytes\\s+(\\d+)-\\d+/(\\d+|\\*)\\s*");
    private final Map<String, String>    requestHeader        = new LinkedHashMap<String, String>();
    private final Set<Integer>           allowedResponseCodes = new HashSet<Integer>();
    private volatile HTTPConnection      connection;
    private volatile HTTPProxy           proxy                = HTTPProxy.NONE;

    public BasicHTTP() {
        allowedResponseCodes.add(200);
    }

    public void putRequestHeader(String key, String value) {
        requestHeader.put(key, value);
    }

    public void setAllowedResponseCodes(int... codes) {
        allowedResponseCodes.clear();
        for (final int code : codes) {
            allowedResponseCodes.add(code);
        }
    }

    public LogInterface getLogger() {
        return LogV3.I().getDefaultLogger();
    }

    public int getConnectTimeout() {
        return 15000;
    }

    public int getReadTimeout() {
        return 30000;
    }

    public HTTPConnection getConnection() {
        return connection;
    }

    public HTTPProxy getProxy() {
        return proxy;
    }

    public void setProxy(HTTPProxy proxy) {
        this.proxy = proxy == null ? HTTPProxy.NONE : proxy;
    }

    protected HTTPConnection createHTTPConnection(URL url) {
        return new HTTPConnectionImpl(url, getProxy());
    }

    protected InvalidResponseCode createInvalidResponseCodeException(HTTPConnection connection) {
        return new InvalidResponseCode(connection, (String) null);
    }

    private HTTPConnection open(URL url, String method, long resumePosition) {
        final HTTPConnection c = createHTTPConnection(url);
        c.setRequestMethod(method);
        c.setConnectTimeout(getConnectTimeout());
        c.setReadTimeout(getReadTimeout());
        for (final Map.Entry<String, String> e : requestHeader.entrySet()) {
            c.setRequestProperty(e.getKey(), e.getValue());
        }
        if (resumePosition > 0) {
            c.setRequestProperty("Range", "bytes=" + resumePosition + "-");
        }
        connection = c;
        return c;
    }

    private void checkResponse(HTTPConnection c, long resumePosition) throws IOException {
        final int code = c.getResponseCode();
        if (resumePosition > 0 && (code == 200 || code == 416)) {
            throw new BadRangeResponse(c, resumePosition);
        }
        if (!allowedResponseCodes.contains(code)) {
            throw createInvalidResponseCodeException(c);
        }
        if (resumePosition > 0) {
            final String range = c.getHeaderField("Content-Range");
            final Matcher m = range == null ? null : CONTENT_RANGE.matcher(range);
            if (m == null || !m.matches() || Long.parseLong(m.group(1)) != resumePosition) {
                throw new BadRangeResponse(c, resumePosition);
            }
        }
    }

    private void readResponse(HTTPConnection c, DownloadProgress progress, long maxSize, OutputStream out, long offset) throws IOException, InterruptedException {
        final long length = c.getContentLength();
        if (progress != null) {
            progress.setTotal(length < 0 ? -1 : offset + length);
            progress.setLoaded(offset);
        }
        if (maxSize > 0 && length > maxSize) {
            throw new IOException("Content-Length " + length + " exceeds the limit of " + maxSize + " bytes: " + c.getURL());
        }
        final InputStream in = c.getInputStream();
        try {
            final byte[] b = new byte[32768];
            long read = 0;
            int n;
            while ((n = in.read(b)) >= 0) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                if (n == 0) {
                    continue;
                }
                read += n;
                if (maxSize > 0 && read > maxSize) {
                    throw new IOException("Content exceeds the limit of " + maxSize + " bytes: " + c.getURL());
                }
                out.write(b, 0, n);
                if (progress != null) {
                    progress.onBytesLoaded(b, n);
                    progress.increaseLoaded(n);
                }
            }
            if (length >= 0 && read != length) {
                throw new EOFException("Incomplete response: " + read + " of " + length + " bytes from " + c.getURL());
            }
        } finally {
            in.close();
        }
    }

    /**
     * @param maxSize
     *            limit of the body in bytes, -1 for none
     */
    public byte[] download(URL url, DownloadProgress progress, long maxSize) throws IOException, InterruptedException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        download(url, progress, maxSize, baos, -1);
        return baos.toByteArray();
    }

    /**
     * Writes the body to out. With resumePosition > 0 only the bytes from there on are asked for
     * and written; progress then counts from resumePosition and its total is the whole size.
     */
    public void download(URL url, DownloadProgress progress, long maxSize, OutputStream out, long resumePosition) throws IOException, InterruptedException {
        final HTTPConnection c = open(url, "GET", resumePosition);
        try {
            if (progress != null) {
                progress.onConnect(c);
            }
            c.connect();
            if (progress != null) {
                progress.onConnected(c);
            }
            checkResponse(c, resumePosition);
            readResponse(c, progress, maxSize, out, Math.max(0, resumePosition));
        } catch (IOException | InterruptedException | RuntimeException e) {
            if (progress != null) {
                progress.onException(c, e);
            }
            throw e;
        } finally {
            c.disconnect();
            if (progress != null) {
                progress.onDisconnected(c);
            }
        }
    }

    /**
     * Sends postData and writes the response body to out. uploadProgress hears onConnect and the
     * sent bytes, downloadProgress onConnected, the received bytes and onDisconnected; each hears
     * onException for a failure in its part.
     */
    public void postPage(URL url, byte[] postData, OutputStream out, DownloadProgress uploadProgress, DownloadProgress downloadProgress) throws IOException, InterruptedException {
        final HTTPConnection c = open(url, "POST", -1);
        c.setRequestProperty("Content-Length", String.valueOf(postData.length));
        DownloadProgress current = uploadProgress;
        try {
            if (uploadProgress != null) {
                uploadProgress.onConnect(c);
                uploadProgress.setTotal(postData.length);
                uploadProgress.setLoaded(0);
            }
            final OutputStream os = c.getOutputStream();
            try {
                for (int off = 0; off < postData.length; off += 32768) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    final int len = Math.min(32768, postData.length - off);
                    os.write(postData, off, len);
                    if (uploadProgress != null) {
                        uploadProgress.increaseLoaded(len);
                    }
                }
            } finally {
                os.close();
            }
            current = downloadProgress;
            c.connect();
            if (downloadProgress != null) {
                downloadProgress.onConnected(c);
            }
            checkResponse(c, -1);
            readResponse(c, downloadProgress, -1, out, 0);
        } catch (IOException | InterruptedException | RuntimeException e) {
            if (current != null) {
                current.onException(c, e);
            }
            throw e;
        } finally {
            c.disconnect();
            if (downloadProgress != null) {
                downloadProgress.onDisconnected(c);
            }
        }
    }
}
