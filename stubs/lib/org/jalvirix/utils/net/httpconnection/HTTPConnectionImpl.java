// Replacement of the unavailable utility library: HTTPConnection on the JDK's HttpURLConnection.
package org.jalvirix.utils.net.httpconnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The request goes through the java.net.Proxy that the HTTPProxy names (HTTP and HTTPS proxies as
 * HTTP proxies, the SOCKS types as SOCKS; NONE and DIRECT connect directly). An HTTP proxy's login
 * is sent once for this connection (at once on http requests, else on the first 407); the JDK's SOCKS code asks
 * only the default Authenticator, which this class sets to answer a SOCKS proxy with its last login.
 */
public class HTTPConnectionImpl implements HTTPConnection {

    private static final Map<String, PasswordAuthentication> SOCKS_LOGINS = new ConcurrentHashMap<String, PasswordAuthentication>();

    static {
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return "SOCKS5".equals(getRequestingProtocol()) ? SOCKS_LOGINS.get(getRequestingHost() + ":" + getRequestingPort()) : null;
            }
        });
    }

    private final URL                             url;
    private final HTTPProxy                       proxy;
    private final Map<String, String>             requestProperties = new LinkedHashMap<String, String>();
    private final TreeMap<String, List<String>>   responseHeaders   = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
    private String                                method            = "GET";
    private int                                   connectTimeout    = 30000;
    private int                                   readTimeout       = 30000;
    private boolean                               trustAll          = false;
    private volatile HttpURLConnection            con;
    private volatile boolean                      disconnected      = false;
    private volatile int                          responseCode      = -1;
    private volatile String                       responseMessage;

    public HTTPConnectionImpl(URL url, HTTPProxy proxy) {
        this.url = url;
        this.proxy = proxy == null ? HTTPProxy.NONE : proxy;
    }

    @Override
    public URL getURL() {
        return url;
    }

    @Override
    public void setRequestMethod(String method) {
        this.method = method;
    }

    @Override
    public void setRequestProperty(String key, String value) {
        requestProperties.put(key, value);
    }

    @Override
    public void setConnectTimeout(int ms) {
        connectTimeout = ms;
    }

    @Override
    public void setReadTimeout(int ms) {
        readTimeout = ms;
    }

    @Override
    public void setSSLTrustALL(boolean trustAll) {
        this.trustAll = trustAll;
    }

    private static Proxy toJavaProxy(HTTPProxy p) {
        switch (p.getType()) {
        case HTTP:
        case HTTPS:
            return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(p.getHost(), p.getPort()));
        case SOCKS4:
        case SOCKS4A:
        case SOCKS5:
            return new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved(p.getHost(), p.getPort()));
        default:
            return Proxy.NO_PROXY;
        }
    }

    private synchronized HttpURLConnection open() throws IOException {
        if (con != null) {
            return con;
        }
        if (disconnected) {
            throw new SocketException("Connection closed");
        }
        final URLConnection uc = url.openConnection(toJavaProxy(proxy));
        if (!(uc instanceof HttpURLConnection)) {
            throw new IOException("No HTTP URL: " + url);
        }
        final HttpURLConnection c = (HttpURLConnection) uc;
        c.setInstanceFollowRedirects(true);
        c.setUseCaches(false);
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        c.setRequestMethod(method);
        c.setDoOutput("POST".equals(method) || "PUT".equals(method));
        for (final Map.Entry<String, String> e : requestProperties.entrySet()) {
            if ("Content-Length".equalsIgnoreCase(e.getKey())) {
                c.setFixedLengthStreamingMode(Long.parseLong(e.getValue()));
            } else {
                c.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        final String user = proxy.getUser();
        if (user != null && !user.isEmpty()) {
            final String pass = proxy.getPass() == null ? "" : proxy.getPass();
            final boolean preemptive = (proxy.getType() == HTTPProxy.TYPE.HTTP || proxy.getType() == HTTPProxy.TYPE.HTTPS) && "http".equalsIgnoreCase(url.getProtocol());
            c.setAuthenticator(new Authenticator() {
                private boolean sent = preemptive;

                // the login goes out once: a refusal reaches the caller (and its login dialog) instead of the JDK's retries
                @Override
                protected synchronized PasswordAuthentication getPasswordAuthentication() {
                    if (sent || getRequestorType() != RequestorType.PROXY) {
                        return null;
                    }
                    sent = true;
                    return new PasswordAuthentication(user, pass.toCharArray());
                }
            });
            if (preemptive) {
                c.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
            } else if (proxy.getType() == HTTPProxy.TYPE.SOCKS5) {
                SOCKS_LOGINS.put(proxy.getHost() + ":" + proxy.getPort(), new PasswordAuthentication(user, pass.toCharArray()));
            }
        }
        if (trustAll && c instanceof HttpsURLConnection) {
            try {
                final SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[] { new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                } }, null);
                ((HttpsURLConnection) c).setSSLSocketFactory(ctx.getSocketFactory());
                ((HttpsURLConnection) c).setHostnameVerifier((host, session) -> true);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        con = c;
        return c;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return open().getOutputStream();
    }

    @Override
    public void connect() throws IOException {
        final HttpURLConnection c = open();
        try {
            final int code = c.getResponseCode();
            synchronized (responseHeaders) {
                responseHeaders.clear();
                String key;
                for (int i = 1; (key = c.getHeaderFieldKey(i)) != null || c.getHeaderField(i) != null; i++) {
                    if (key != null) {
                        responseHeaders.computeIfAbsent(key, k -> new ArrayList<String>()).add(c.getHeaderField(i));
                    }
                }
            }
            responseMessage = c.getResponseMessage();
            responseCode = code;
        } catch (HttpRetryException e) {
            // the body was streamed, so the JDK could not answer the challenge itself
            if (e.responseCode() == 407) {
                responseCode = 407;
                responseMessage = e.getReason();
                throw new ProxyAuthException(e.getMessage(), e);
            }
            throw e;
        } catch (IOException e) {
            // a CONNECT tunnel that the proxy refused with 407, or a SOCKS proxy that refused the login
            final String msg = e.getMessage();
            if (msg != null && msg.contains("Unable to tunnel through proxy") && msg.contains(" 407")) {
                responseCode = 407;
                responseMessage = "Proxy Authentication Required";
                throw new ProxyAuthException(msg, e);
            }
            if (msg != null && msg.startsWith("SOCKS : authentication failed")) {
                throw new ProxyAuthException(msg, e);
            }
            throw e;
        }
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String getResponseMessage() {
        return responseMessage;
    }

    @Override
    public String getHeaderField(String name) {
        final List<String> values = getHeaderFields(name);
        return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
    }

    @Override
    public List<String> getHeaderFields(String name) {
        synchronized (responseHeaders) {
            final List<String> values = responseHeaders.get(name);
            return values == null ? null : new ArrayList<String>(values);
        }
    }

    @Override
    public long getContentLength() {
        final String length = getHeaderField("Content-Length");
        try {
            return length == null ? -1 : Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        final HttpURLConnection c = con;
        if (c == null || responseCode < 0) {
            throw new IOException("Not connected: " + url);
        }
        if (responseCode >= 400) {
            final InputStream es = c.getErrorStream();
            return es == null ? new ByteArrayInputStream(new byte[0]) : es;
        }
        return c.getInputStream();
    }

    @Override
    public void disconnect() {
        disconnected = true;
        final HttpURLConnection c = con;
        if (c != null) {
            c.disconnect();
        }
    }

    @Override
    public String toString() {
        return method + " " + url + " via " + proxy + (responseCode >= 0 ? " -> " + responseCode + " " + responseMessage : "");
    }
}
