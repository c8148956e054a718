/*
 * Sets up the HTTP transport that HttpClientImpl uses, built on BasicHTTP. Each instance fixes its
 * request headers at construction: caching is disabled and the process-wide user agent is used. It
 * accepts only 200 and 206 responses and takes its logger and timeouts from the owning
 * HttpClientImpl. When a response code is rejected, the response body is read and attached to the
 * exception.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.BasicHTTP.BasicHTTP;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;

public class HttpBackend extends BasicHTTP {

    /**
     * Shared by every instance and read only in the constructor, so setGlobalUserAgent affects
     * only backends created afterwards.
     */
    private static String     USER_AGENT = null;
    private final HttpClientImpl client;

    public static String getGlobalUserAgent() {
        String userAgent = USER_AGENT;
        // A null or empty value falls back to a fixed prefix followed by the application name.
        if (StringUtils.isEmpty(userAgent)) {
            return "AppWork.org/" + Application.getApplication();
        }
        return userAgent;
    }

    public static void setGlobalUserAgent(String userAgent) {
        USER_AGENT = userAgent;
    }

    public HttpBackend(HttpClientImpl httpClientImpl) {
        this.client = httpClientImpl;
        putRequestHeader("User-Agent", getGlobalUserAgent());
        putRequestHeader("Cache-Control", "no-cache, no-store");
        putRequestHeader("Pragma", "no-cache");
        putRequestHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        putRequestHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.3");
        setAllowedResponseCodes(200, 206);

    }

    public HttpClientImpl getHttpClient() {
        return client;
    }

    @Override
    public LogInterface getLogger() {
        final HttpClientImpl client = getHttpClient();
        // With an owning client its logger is used, otherwise BasicHTTP's; if the chosen logger is
        // null, the LogV3 default logger is returned.
        LogInterface logger = client != null ? client.getLogger() : super.getLogger();
        logger = logger != null ? logger : LogV3.I().getDefaultLogger();
        return logger;
    }

    @Override
    public int getConnectTimeout() {
        // Floor of 5000 ms: a setting of 2000 gives 5000, while 10000 stays 10000. Unlike
        // getLogger, this needs a non-null owning client.
        return Math.max(5000, getHttpClient().getSettings().getConnectTimeout());
    }

    @Override
    public int getReadTimeout() {
        return Math.max(5000, getHttpClient().getSettings().getReadTimeout());
    }

    @Override
    protected HTTPConnection createHTTPConnection(URL url) {
        final HTTPConnection ret = super.createHTTPConnection(url);
        ret.setSSLTrustALL(isTrustAllSSL(url));
        return ret;
    }

    /**
     * Hook for subclasses; the default returns false for every URL.
     */
    protected boolean isTrustAllSSL(final URL url) {
        return false;
    }

    @Override
    protected InvalidResponseCode createInvalidResponseCodeException(HTTPConnection connection) {
        InputStream inputStream = null;
        try {
            inputStream = connection.getInputStream();
            // The error body becomes the exception's content; if reading it fails, the exception
            // carries the read error instead, and the stream is closed either way.
            final String content = IO.readInputStreamToString(inputStream);
            return new InvalidResponseCode(connection, content);
        } catch (Exception e) {
            getLogger().log(e);
            return new InvalidResponseCode(connection, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    getLogger().log(e);
                }
            }
        }
    }

}
