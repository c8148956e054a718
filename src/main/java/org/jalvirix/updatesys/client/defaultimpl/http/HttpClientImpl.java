/*
 * Performs update-system HTTP GET, POST and file downloads by trying each proxy that the proxy
 * selector offers for the URL until one succeeds. Each public request method creates a fresh
 * HttpBackend and stores it in the volatile httpBackend field, so cancel() can disconnect it from
 * another thread, and then hands it to an internal per-proxy method. The per-proxy methods handle
 * proxy authentication themselves by asking the selector for updated proxies and retrying. Their
 * failures go back to the request method, where checkTryNextProxyOrGiveUp decides whether to move
 * to the next proxy, stop, or raise a transport exception. When no proxy worked because the server
 * could not be reached, the selector's onNoConnection supplies further proxies, and any
 * IOException left over is mapped to ServerException or UpdateServerOfflineException. Downloads
 * append to an existing partial file and return the SHA-256 of the whole file as hex.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.net.protocol.http.HTTPConstants;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.http.DownloadHooksInterface;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.PostProgressCallback;
import org.jalvirix.updatesys.client.http.ProgressCallback;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.updatesys.transport.DoNOTTryNextGatewayOrProxyException;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.TryNextGatewayOrProxyException;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.formatter.HexFormatter;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.BasicHTTP.BadRangeResponse;
import org.jalvirix.utils.net.BasicHTTP.BasicHTTPException;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.DownloadProgress;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.net.httpconnection.ProxyAuthException;

/**
 * The request methods are synchronized on the instance, so one client runs one request at a time.
 * cancel() and getConnection() are not synchronized; they read the volatile backend instead and
 * can therefore act while a request is in progress.
 */
public class HttpClientImpl implements HttpClientInterface {

    /**
     * Logged at info level instead of as an error when a download of a "/lastchance" URL is
     * answered with 404.
     */
    public static final String     NO_LAST_CHANCE_FOUND_GOOD = "No Last Chance Found. Good!";
    /**
     * Loaded once by createSettings() during construction. An override of createSettings runs
     * inside this constructor, before any subclass field initializers have run.
     */
    protected final UpdateHttpClientOptions settings;
    protected final LogInterface   logger;
    /**
     * Holds the backend of the most recent download, get or post. Each call replaces it, and
     * cancel() and getConnection() read it without taking the lock.
     */
    protected volatile HttpBackend httpBackend;
    /**
     * Never null once the constructor has finished, because setProxySelector rejects null.
     */
    protected ProxySelectorInterface proxySelector;

    /**
     * The logger may be null; getLogger() then falls back to the LogV3 default logger, so the rest
     * of the class never has to check for it.
     */
    public HttpClientImpl(LogInterface logger) {
        this.logger = logger;
        this.settings = createSettings();
        initProxySelector();

    }

    /**
     * Called from the constructor, so a subclass override decides which selector the client starts
     * with. It can also be called later to reset the selector to a new default instance.
     */
    public void initProxySelector() {
        setProxySelector(new ProxySelectorImpl(getLogger()));
    }

    @Override
    public void cancel() {
        // Reads the volatile field once into a local, so a concurrent request that replaces it
        // between the null check and the use cannot lead to a null dereference.
        final HttpBackend backend = getHttpBackend();
        if (backend != null) {
            final HTTPConnection connection = backend.getConnection();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Never returns normally; it always ends by throwing one of three signals.
     * DoNOTTryNextGatewayOrProxyException means stop trying proxies,
     * TryNextGatewayOrProxyException means move to the next one, and a TransportException means
     * the server itself answered. Callers map these to break, continue and rethrow.
     */
    protected void checkTryNextProxyOrGiveUp(IOException e, Object context) throws TransportException, TryNextGatewayOrProxyException, DoNOTTryNextGatewayOrProxyException {
        getLogger().info("Check if we can leave ");

        // Proxy authentication is checked first. If the selector may show an auth dialog on this
        // thread, a 407 stops the proxy loop instead of silently moving on, so the first exception
        // can later be reported as "Proxy Auth failed".
        if (getProxySelector().isDialogAskAuthRequiredAllowedForCurrentThread(context) && isProxyAuthRequired(e, getHttpBackend())) {
            throw new DoNOTTryNextGatewayOrProxyException(e);
        }
        InvalidResponseCode ivrc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        if (ivrc != null) {
            if (ivrc.getCode() == HTTPConstants.ResponseCode.ERROR_NOT_FOUND.getCode()) {
                // check if this is our updaterserver error..
                try {
                    if (ivrc.getConnection().getURL().toString().contains("/lastchance")) {
                    }
                } catch (Throwable e1) {

                    getLogger().log(e);
                }
            }
        }

        InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        if (irc != null) {
            getLogger().info("Invalid Response Code: " + irc);

        }

        // A 503 whose X-Squid-Error header starts with ERR_DNS_FAIL means the proxy could not
        // resolve the host. That proxy is skipped before throwServerExceptions below would
        // otherwise turn the 503 into UpdateServerOfflineException.
        if (irc != null && irc.getConnection() != null) {
            if (HTTPConstants.ResponseCode.SERVERERROR_SERVICE_UNAVAILABLE.getCode() == irc.getConnection().getResponseCode()) {
                String squidError = irc.getConnection().getHeaderField("X-Squid-Error");
                if (squidError != null && squidError.trim().startsWith("ERR_DNS_FAIL")) {
                    getLogger().info("bad Proxy. X-Squid-Error: " + squidError);
                    throw new TryNextGatewayOrProxyException();
                }
            }
        }

        // Throws when the failure is a TransportException or a recognised server answer; in every
        // other case the code falls through to trying the next proxy.
        throwServerExceptions(e);
        throw new TryNextGatewayOrProxyException();

    }

    /**
     * Factory hook. Each request gets its own backend, and the internal methods keep the proxy
     * currently in use on it.
     */
    protected HttpBackend createHTTPBackend() {

        return new HttpBackend(this);
    }

    /**
     * Settings are read from the JSON config path "cfg/updateclient/HttpSettings" and bound to
     * UpdateHttpClientOptions.
     */
    protected UpdateHttpClientOptions createSettings() {
        return JsonConfig.create("cfg/updateclient/HttpSettings", UpdateHttpClientOptions.class);
    }

    /**
     * Same as the five-argument download with no hooks, so files are opened and deleted directly
     * through java.io.
     */
    public synchronized String download(Object context, URL url, File file, final ProgressCallback progressCallback) throws TransportException, InterruptedException, ProxySelectorException {
        return download(context, url, file, progressCallback, null);
    }

    /**
     * @throws ProxySelectorException
     */
    @Override
    public synchronized String download(Object context, final URL url, final File file, final ProgressCallback progressCallback, final DownloadHooksInterface hooks) throws TransportException, InterruptedException, ProxySelectorException {

        // Proxies are tried in the order the selector returns them. Only the first IOException is
        // kept, and it decides what is reported if nothing succeeds.
        List<HTTPProxy> proxyList = getProxySelector().getProxies(context, url);

        info("GET " + url + " via " + proxyList);
        final HttpBackend backend;
        backend = createHTTPBackend();

        // Published before any network call, so cancel() already reaches the connection this
        // request opens.
        this.httpBackend = backend;

        try {
            IOException firstIOException = null;
            for (HTTPProxy proxy : proxyList) {

                try {

                    return internalDownloadWithProxy(context, url, backend, proxy, file, progressCallback, hooks);
                } catch (final IOException e) {
                    // An auth retry inside internalDownloadWithProxy may have switched the backend
                    // to another proxy. Reading it back makes validateProxySuccessOnIOException
                    // report the proxy actually used. Reassigning the loop variable does not
                    // change the iteration.
                    proxy = backend.getProxy();

                    if (firstIOException == null) {
                        firstIOException = e;
                    }
                    try {
                        checkTryNextProxyOrGiveUp(e, context);
                    } catch (DoNOTTryNextGatewayOrProxyException e1) {
                        break;
                    } catch (TryNextGatewayOrProxyException e1) {
                        continue;
                    } catch (TransportException e1) {
                        // Before a server-level error is rethrown, the selector is told the proxy
                        // worked whenever the server actually answered through it. Pure connect
                        // failures and 407 responses are not reported this way.
                        validateProxySuccessOnIOException(context, e1, getProxySelector(), proxy, url);
                        throw e1;
                    }
                }
            }

            // The fallback runs when the list was empty (no exception yet) or when the first
            // failure was a connect failure. For example, an empty proxy list goes straight to
            // onNoConnection.
            if (firstIOException == null || couldNotConnectToTheServer(firstIOException)) {

                // Unlike get and post, the download fallback has no askForConnection flag. It
                // keeps asking until the selector returns null, a download succeeds, a transport
                // error is thrown, or a stop signal breaks out.
                while (true) {
                    HTTPProxy newProxy = getProxySelector().onNoConnection(context, proxyList, url);
                    if (newProxy == null) {
                        throw new NoConnectionException("Could not Connect to " + url);
                    }
                    // The list is replaced, so the next onNoConnection call sees only the proxy
                    // that just failed.
                    proxyList = Arrays.asList(newProxy);
                    try {

                        return internalDownloadWithProxy(context, url, backend, newProxy, file, progressCallback, hooks);
                    } catch (final IOException e) {

                        newProxy = backend.getProxy();
                        if (firstIOException == null) {
                            firstIOException = e;
                        }

                        // A TryNext signal falls through the empty catch and loops back to ask the
                        // selector again. A stop signal leaves the loop with firstIOException
                        // already set.
                        try {
                            checkTryNextProxyOrGiveUp(e, context);
                        } catch (DoNOTTryNextGatewayOrProxyException e1) {
                            break;
                        } catch (TryNextGatewayOrProxyException e1) {

                        } catch (TransportException e1) {
                            validateProxySuccessOnIOException(context, e1, proxySelector, newProxy, url);
                            throw e1;
                        }
                    }
                }

            }

            // firstIOException is never null here: the fallback is entered whenever it is null,
            // and that loop only exits by return, throw, or a break taken after the field has been
            // set.
            if (isProxyAuthRequired(firstIOException, backend)) {
                throw new NoConnectionException("Proxy Auth failed", firstIOException);
            }
            // This is caught by the outer handler below and mapped like any other IOException.
            throw firstIOException;
        } catch (IOException e) {
            // Server answers become ServerException or UpdateServerOfflineException. Every other
            // IOException is wrapped as UpdateServerOfflineException.
            throwServerExceptions(e);
            throw new UpdateServerOfflineException(e);
        }
    }

    /**
     * Plain GET with no progress reporting that may ask the selector for a connection when the
     * server cannot be reached.
     */
    @Override
    public synchronized byte[] get(Object context, final URL url) throws TransportException, InterruptedException, ProxySelectorException {
        return get(context, url, null, true);
    }

    /**
     * Like the two-argument get, but the caller decides whether onNoConnection may be consulted.
     */
    @Override
    public synchronized byte[] get(Object context, final URL url, boolean askForConnection) throws TransportException, InterruptedException, ProxySelectorException {
        return get(context, url, null, askForConnection);

    }

    /**
     * Posts once through the given proxy and returns the response body. On a proxy-auth failure it
     * keeps asking the selector for updated credentials until a post succeeds, a non-auth error
     * occurs, or the selector returns null.
     */
    protected byte[] internalPostWithProxy(Object context, final URL url, byte[] postData, final HttpBackend backend, final PostProgressCallback postProgressCallback, final HTTPProxy proxy) throws InterruptedException, IOException, ProxySelectorException {
        byte[] ret;
        // Reports the upload side to the caller. setLoaded does not call super, so the loaded
        // count changes only through increaseLoaded, and each increase is forwarded as
        // onUploadProgress(loaded, total).
        DownloadProgress uploadProgress = new DownloadProgress() {

            @Override
            public void onConnect(HTTPConnection connection) throws IOException {
                postProgressCallback.onBeforeConnect(backend.getProxy(), connection);
            }

            @Override
            public void onConnected(HTTPConnection connection) throws IOException {

            }

            @Override
            public void onException(HTTPConnection connection, Throwable exception) {

                postProgressCallback.onException(exception);

            }

            @Override
            public void onDisconnected(HTTPConnection connection) {
                postProgressCallback.onDisconnected(backend.getProxy(), connection);
            }

            @Override
            public void setLoaded(long loaded) {

            }

            @Override
            public void setTotal(long total) {
                super.setTotal(total);
            }

            @Override
            public void increaseLoaded(long increase) {

                super.increaseLoaded(increase);
                postProgressCallback.onUploadProgress(getLoaded(), getTotal());
            }

            @Override
            public long getLoaded() {
                return super.getLoaded();
            }

            @Override
            public long getTotal() {
                return super.getTotal();
            }

            @Override
            public void onBytesLoaded(byte[] b, int len) {

            }

        };
        // Reports the download side. onConnected and each increase of the received byte count are
        // forwarded; onConnect does nothing here because the upload listener already reports it.
        DownloadProgress downloadProgress = new DownloadProgress() {

            @Override
            public void onConnect(HTTPConnection connection) throws IOException {

            }

            @Override
            public void onConnected(HTTPConnection connection) throws IOException {
                postProgressCallback.onConnected(backend.getProxy(), connection);
            }

            @Override
            public void onException(HTTPConnection connection, Throwable exception) {

                postProgressCallback.onException(exception);

            }

            @Override
            public void onDisconnected(HTTPConnection connection) {

                postProgressCallback.onDisconnected(backend.getProxy(), connection);
            }

            @Override
            public void setLoaded(long loaded) {

                super.setLoaded(loaded);

            }

            @Override
            public void setTotal(long total) {
                super.setTotal(total);

            }

            @Override
            public void increaseLoaded(long increase) {

                super.increaseLoaded(increase);

                postProgressCallback.onDownloadProgress(getLoaded(), getTotal());

            }

            @Override
            public long getLoaded() {
                return super.getLoaded();
            }

            @Override
            public long getTotal() {
                return super.getTotal();
            }

            @Override
            public void onBytesLoaded(byte[] b, int len) {
            }

        };
        try {

            // The proxy is set on the backend before the call, so the listeners'
            // backend.getProxy() reports the proxy of this attempt.
            backend.setProxy(proxy);
            info("Get Try with Proxy " + proxy);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // onTry is fired before every attempt, including each auth retry below.
            postProgressCallback.onTry(proxy);
            backend.postPage(url, postData, baos, uploadProgress, downloadProgress);
            ret = baos.toByteArray();
            if (backend.getConnection().getResponseMessage() == "unknown HTTP response") {
                throw new IOException("unknown HTTP response");
            }
            // Success is reported only after the whole response body has been read into memory.
            getProxySelector().onSuccess(context, url, proxy);

            info("Connection OK: " + ret.length + " Bytes loaded");

            return ret;
        } catch (final IOException e) {
            // Thread.interrupted() clears the interrupt flag. The interrupt is turned into an
            // InterruptedException with the IOException suppressed, so a cancelled request is not
            // mistaken for a proxy failure.
            if (Thread.interrupted()) {
                throw Exceptions.addSuppressed(new InterruptedException(), e);
            }
            HTTPProxy usedProxy = backend.getProxy();

            if (isProxyAuthRequired(e, backend)) {
                info("Proxy Auth Required");
                // The retry count passed to the selector starts at 1 and grows by one per failed
                // auth attempt. The selector ends the loop by returning null.
                int retries = 0;
                while (true) {
                    // Proxy is not OK, Proxy Auth Required.
                    final HTTPProxy newProxy = getProxySelector().updateProxyAuth(context, ++retries, usedProxy, getProxyAuthHeaders(e, backend), url);
                    if (newProxy != null) {

                        info("Proxy Auth try 2: " + newProxy + " Native HTTP:" + newProxy.isPreferNativeImplementation());
                        try {

                            backend.setProxy(newProxy);
                            usedProxy = newProxy;
                            postProgressCallback.onTry(newProxy);

                            // A new buffer per retry keeps bytes from a failed attempt out of the
                            // returned body.
                            final ByteArrayOutputStream retryBaos = new ByteArrayOutputStream();
                            backend.postPage(url, postData, retryBaos, uploadProgress, downloadProgress);
                            ret = retryBaos.toByteArray();

                            getProxySelector().onSuccess(context, url, newProxy);
                            info("Connection OK: " + ret.length + " Bytes loaded");
                            return ret;

                        } catch (final IOException e1) {
                            log(e1);

                            // When a retry fails for a reason other than authentication, that
                            // newer exception propagates instead of the first one, after the proxy
                            // is reported as working if the server answered.
                            if (!isProxyAuthRequired(e1, backend)) {
                                info("No proxy Auth");
                                validateProxySuccessOnIOException(context, e1, getProxySelector(), newProxy, url);

                                // No more AUTH Required.Throw
                                throw e1;
                            }
                            info("Proxy Auth Failed anyway");
                            continue;
                        }
                    }
                    info("Got no Proxy AUth Infos.");
                    break;

                }

                // When the selector supplies no more credentials, the original auth failure is
                // rethrown.
                throw e;

            }
            throw e;
        }
    }

    /**
     * Same proxy rotation as download, except that the onNoConnection fallback only runs when
     * askForConnection is true.
     */
    @Override
    public synchronized byte[] post(Object context, final URL url, byte[] postData, boolean askForConnection, final PostProgressCallback postProgressCallback) throws TransportException, InterruptedException, ProxySelectorException {
        List<HTTPProxy> proxyList = getProxySelector().getProxies(context, url);
        info("GET " + url + " via " + proxyList);
        final HttpBackend backend;
        backend = createHTTPBackend();

        this.httpBackend = backend;
        try {
            IOException firstIOException = null;
            for (HTTPProxy proxy : proxyList) {

                try {

                    return internalPostWithProxy(context, url, postData, backend, postProgressCallback, proxy);
                } catch (final IOException e) {
                    proxy = backend.getProxy();
                    if (firstIOException == null) {
                        firstIOException = e;
                    }
                    try {
                        checkTryNextProxyOrGiveUp(e, context);

                    } catch (DoNOTTryNextGatewayOrProxyException e1) {
                        break;
                    } catch (TryNextGatewayOrProxyException e1) {
                        continue;

                    } catch (TransportException e1) {
                        validateProxySuccessOnIOException(context, e1, getProxySelector(), proxy, url);
                        throw e1;
                    }

                }
            }

            if (firstIOException == null || couldNotConnectToTheServer(firstIOException)) {
                // The condition never changes inside the loop, so with askForConnection true the
                // loop ends only by return, throw or break, and with false it is skipped entirely.
                while (askForConnection) {
                    final HTTPProxy newProxy = getProxySelector().onNoConnection(context, proxyList, url);
                    if (newProxy == null) {
                        throw new NoConnectionException("Could not Connect to " + url);
                    }
                    proxyList = Arrays.asList(newProxy);

                    try {

                        return internalPostWithProxy(context, url, postData, backend, postProgressCallback, newProxy);
                    } catch (final IOException e) {

                        if (firstIOException == null) {
                            firstIOException = e;
                        }

                        try {
                            checkTryNextProxyOrGiveUp(e, context);

                        } catch (DoNOTTryNextGatewayOrProxyException e1) {
                            break;
                        } catch (TryNextGatewayOrProxyException e1) {
                            continue;

                        } catch (TransportException e1) {
                            validateProxySuccessOnIOException(context, e1, getProxySelector(), newProxy, url);
                            throw e1;
                        }

                    }
                }

            }

            // Reached with null when the proxy list was empty and askForConnection was false. For
            // example, no proxies and no permission to ask gives "Could not Connect to" plus the
            // URL.
            if (firstIOException == null) {
                throw new NoConnectionException("Could not Connect to " + url);
            }
            if (isProxyAuthRequired(firstIOException, backend)) {
                throw new NoConnectionException("Proxy Auth failed", firstIOException);
            }
            throw firstIOException;
        } catch (IOException e) {
            throwServerExceptions(e);

            throw new UpdateServerOfflineException(e);
        }

    }

    /**
     * Full GET. It returns the response body in memory, tries proxies like post, and falls back to
     * onNoConnection only when askForConnection is true.
     */
    @Override
    public synchronized byte[] get(Object context, URL url, ProgressCallback progressCallback, boolean askForConnection) throws TransportException, InterruptedException, ProxySelectorException {
        String urlString = url.toString();
        // Every percent-encoded CR or LF, in either letter case, is removed before the URL is
        // used. For example, "/file%0D%0Ax" becomes "/filex", and the warning is logged with the
        // URL as it was before removal.
        if (urlString.contains("%0d") || urlString.contains("%0a") || urlString.contains("%0D") || urlString.contains("%0A")) {
            // newlines in URL
            info("WARNING! Found encoded NEWLINE in URL: " + url);

            try {
                url = new URL(urlString.replace("%0d", "").replace("%0a", "").replace("%0D", "").replace("%0A", ""));
            } catch (MalformedURLException e) {
                // Should not happen
                throw new WTFException(e);
            }

        }

        List<HTTPProxy> proxyList = getProxySelector().getProxies(context, url);

        info("GET " + url + " via " + proxyList);
        final HttpBackend backend;

        backend = createHTTPBackend();

        this.httpBackend = backend;

        try {
            IOException firstIOException = null;
            // Each proxy is tried through internalGetWithProxy. Failures are classified exactly as
            // in post, including reporting a working proxy before a transport error is rethrown.
            for (HTTPProxy proxy : proxyList) {

                try {

                    return internalGetWithProxy(context, url, backend, progressCallback, proxy);
                } catch (final IOException e) {
                    proxy = backend.getProxy();

                    if (firstIOException == null) {
                        firstIOException = e;
                    }
                    try {
                        checkTryNextProxyOrGiveUp(e, context);

                    } catch (DoNOTTryNextGatewayOrProxyException e1) {
                        break;
                    } catch (TryNextGatewayOrProxyException e1) {
                        continue;

                    } catch (TransportException e1) {
                        validateProxySuccessOnIOException(context, e1, getProxySelector(), proxy, url);
                        throw e1;
                    }

                }
            }

            // Fallback for an empty list or a connect failure, gated by askForConnection.
            if (firstIOException == null || couldNotConnectToTheServer(firstIOException)) {
                while (askForConnection) {
                    final HTTPProxy newProxy = getProxySelector().onNoConnection(context, proxyList, url);
                    if (newProxy == null) {
                        throw new NoConnectionException("Could not Connect to " + url);
                    }
                    proxyList = Arrays.asList(newProxy);

                    try {

                        return internalGetWithProxy(context, url, backend, progressCallback, newProxy);
                    } catch (final IOException e) {

                        if (firstIOException == null) {
                            firstIOException = e;
                        }

                        try {
                            checkTryNextProxyOrGiveUp(e, context);

                        } catch (DoNOTTryNextGatewayOrProxyException e1) {
                            break;
                        } catch (TryNextGatewayOrProxyException e1) {
                            continue;

                        } catch (TransportException e1) {
                            validateProxySuccessOnIOException(context, e1, getProxySelector(), newProxy, url);
                            throw e1;
                        }

                    }
                }

            }

            // An empty proxy list with askForConnection false arrives here with no exception and
            // is reported as a connection failure.
            if (firstIOException == null) {
                throw new NoConnectionException("Could not Connect to " + url);
            }
            if (isProxyAuthRequired(firstIOException, backend)) {
                throw new NoConnectionException("Proxy Auth failed", firstIOException);
            }
            throw firstIOException;

        } catch (IOException e) {
            throwServerExceptions(e);

            throw new UpdateServerOfflineException(e);
        }

    }

    /**
     * Returns null before any request has been made. Afterwards it returns the last request's
     * connection, even after that request has finished.
     */
    public HTTPConnection getConnection() {
        final HttpBackend backend = getHttpBackend();
        return backend == null ? null : backend.getConnection();
    }

    /**
     * Never returns null as long as the LogV3 default logger exists.
     */
    public LogInterface getLogger() {
        if (logger != null) {
            return logger;
        }
        return LogV3.I().getDefaultLogger();

    }

    protected HttpBackend getHttpBackend() {
        return httpBackend;
    }

    /**
     * Collects the proxy-authenticate header values, first from the exception's connection and
     * otherwise from the backend's connection, but only when a real proxy (not HTTPProxy.NONE) is
     * set. The result may be null.
     */
    private List<String> getProxyAuthHeaders(IOException e, HttpBackend backend) {
        List<String> proxyAuths = null;
        InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);

        if (irc != null && irc.getConnection() != null) {
            proxyAuths = irc.getConnection().getHeaderFields("proxy-authenticate");

        }
        if (proxyAuths == null) {
            if (backend.getConnection() != null && backend.getProxy() != null && !HTTPProxy.NONE.equals(backend.getProxy())) {
                proxyAuths = backend.getConnection().getHeaderFields("proxy-authenticate");

            }
        }

        // Checked last, so a ProxyAuthException anywhere in the chain replaces any headers found
        // with the single marker "ProxyAuthException".
        if (Exceptions.containsInstanceOf(e, ProxyAuthException.class)) {
            return Arrays.asList("ProxyAuthException");
        }
        return proxyAuths;
    }

    @Override
    public ProxySelectorInterface getProxySelector() {
        return proxySelector;
    }

    public UpdateHttpClientOptions getSettings() {
        return settings;
    }

    /**
     * Returns normally only when nothing matched. A JCGI response header makes it a
     * ServerException. Otherwise 502 (only with the message "Bad Gateway", ignoring case), 503,
     * 404 and 504 become UpdateServerOfflineException. For example, a 502 with the message "Proxy
     * Error" or a plain 500 falls through to the caller.
     */
    private void throwServerExceptions(Exception e) throws TransportException {
        if (e instanceof TransportException) {
            throw (TransportException) e;
        }
        BasicHTTPException bhe = Exceptions.getInstanceof(e, BasicHTTPException.class);
        if (bhe != null) {
            getLogger().info("Handle BasicHTTPException " + bhe);
            if (bhe.getConnection().getHeaderField("JCGI") != null) {
                throw new ServerException(e);
            }
        }
        InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        if (irc != null) {
            getLogger().info("Handle InvalidResponseCode " + irc);

            if (irc.getConnection().getHeaderField("JCGI") != null) {
                throw new ServerException(e);
            }

            int code = irc.getConnection().getResponseCode();
            String message = irc.getConnection().getResponseMessage();

            if (code == 502 && StringUtils.equalsIgnoreCase("Bad Gateway", message)) {
                throw new UpdateServerOfflineException(e);
            }
            if (code == 503) {
                throw new UpdateServerOfflineException(e);
            }
            if (code == 404) {
                throw new UpdateServerOfflineException(e);
            }
            if (code == 504) {
                throw new UpdateServerOfflineException(e);
            }
        }

    }

    /**
     * Null-safe logging helper; it drops the message if no logger is available.
     */
    private void info(String string) {
        LogInterface lLogger = getLogger();
        if (lLogger != null) {
            lLogger.info(string);
        }

    }

    /**
     * Resumes a download into file and returns the SHA-256 of the complete file. Bytes already on
     * disk are hashed first, new bytes are appended and fed into the same digest through
     * onBytesLoaded, and the current length is passed to the backend. For example, with 1000 bytes
     * on disk the digest covers those 1000 bytes followed by everything the server sends.
     */
    private String internalActualDownload(HttpBackend backend, final HTTPProxy proxy, URL url, final File file, final ProgressCallback progressCallback, DownloadHooksInterface hooks) throws TransportException, InterruptedException, IOException {
        FileOutputStream fos = null;

        try {
            try {
                // Every Java platform must provide SHA-256, so the NoSuchAlgorithmException branch
                // below only wraps the checked exception.
                final MessageDigest md = MessageDigest.getInstance("SHA-256");
                // File.length() is 0 for an empty or missing file, so prehashing is skipped and
                // the digest covers only the downloaded bytes.
                if (file.length() > 0) {
                    if (hooks != null) {

                        hooks.onBeforePreHashing(file);
                    }
                    // Start time for the elapsed milliseconds reported to onAfterPreHashing.
                    long start = Time.systemIndependentCurrentJVMTimeMillis();
                    InputStream fis = null;
                    Throwable throwable = null;
                    try {
                        // read existing bytes;..
                        byte[] b = new byte[32768];
                        fis = hooks == null ? new FileInputStream(file) : hooks.openInputStream(file);
                        int n = 0;
                        // read returns -1 at end of stream. A zero-length read is skipped so it
                        // does not touch the digest.
                        while ((n = fis.read(b, 0, b.length)) >= 0) {

                            // Checked once per 32 KiB chunk, so hashing a large partial file can
                            // be cancelled. Thread.interrupted() also clears the flag.
                            if (Thread.interrupted()) {

                                throw new InterruptedException();
                            }
                            if (n > 0) {
                                md.update(b, 0, n);
                            }
                        }
                    } catch (InterruptedException e) {
                        throwable = e;
                        throw e;
                    } catch (final Throwable e) {
                        throwable = e;
                        throw new TransportException(e);
                    } finally {
                        try {
                            if (fis != null) {
                                fis.close();
                            }
                        } catch (final Throwable e) {

                            // A close failure is thrown from the finally block, which in Java
                            // replaces any exception already propagating from the try.
                            throw new TransportException(e);
                        } finally {
                            // The nested finally guarantees the after-hook runs even when close()
                            // throws.
                            if (hooks != null) {

                                hooks.onAfterPreHashing(Time.systemIndependentCurrentJVMTimeMillis() - start, file, throwable);
                            }
                        }
                    }

                }
                // Opened in append mode, so new bytes follow the hashed prefix. Hooks may supply
                // their own streams for both reading and writing.
                fos = hooks == null ? new FileOutputStream(file, true) : hooks.openOutputStream(file, true);
                // The listener mirrors every progress event to the optional callback and feeds
                // received bytes into the digest.
                backend.download(url, new DownloadProgress() {

                    @Override
                    public void increaseLoaded(long increase) {

                        super.increaseLoaded(increase);
                        if (progressCallback != null) {

                            progressCallback.updateLoadedBytes(getLoaded());
                        }
                    }

                    @Override
                    public void onConnect(HTTPConnection connection) throws IOException {
                        super.onConnect(connection);
                        if (progressCallback != null) {

                            progressCallback.onConnect(connection);
                        }
                    }

                    @Override
                    public void onConnected(HTTPConnection connection) throws IOException {
                        super.onConnected(connection);
                        if (progressCallback != null) {

                            progressCallback.onConnected(connection);
                        }
                    };

                    @Override
                    public void onDisconnected(HTTPConnection connection) {
                        super.onDisconnected(connection);
                        if (progressCallback != null) {

                            progressCallback.onDisconnected(connection);
                        }
                    }

                    @Override
                    public void onException(HTTPConnection connection, Throwable exception) {
                        super.onException(connection, exception);
                        if (progressCallback != null) {

                            progressCallback.onException(connection, exception);
                        }
                    }

                    // super is not called here; the only job of this listener is to hash the
                    // chunk. Empty chunks are ignored.
                    @Override
                    public void onBytesLoaded(byte[] b, int len) {
                        if (len > 0) {
                            md.update(b, 0, len);
                        }
                    }

                    @Override
                    public void setLoaded(long loaded) {
                        super.setLoaded(loaded);
                        if (progressCallback != null) {
                            progressCallback.setLoadedBytes(loaded);
                        }
                    }

                    @Override
                    public void setTotal(long total) {
                        super.setTotal(total);
                        if (progressCallback != null) {
                            progressCallback.updateTotalBytes(total);
                        }
                    }

                }, -1, fos, file.length());

                // Taken only after backend.download has returned, so the digest includes every
                // appended byte.
                byte[] digest = md.digest();

                if (backend.getConnection().getResponseMessage() == "unknown HTTP response") {
                    throw new IOException("unknown HTTP response");
                }
                return HexFormatter.byteArrayToHex(digest);
            } catch (FileNotFoundException e) {
                throw new TransportException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new TransportException(e);
            } finally {
                // Errors while closing the output stream are ignored so they cannot mask the
                // result or the exception of the download.
                try {
                    fos.close();
                } catch (final Throwable e) {
                }
            }
        } catch (BasicHTTPException e) {
            // the server rejected the resume range: drop the partial file and start over
            if (file.exists() && file.length() > 0 && Exceptions.containsInstanceOf(e, BadRangeResponse.class)) {
                // The partial file is deleted, directly or through the hooks, before the recursive
                // call. The retry therefore starts at length 0, skips prehashing and downloads the
                // whole file.
                try {
                    if (hooks == null) {
                        if (file.exists() && !file.delete()) {
                            throw new IOException("Could not Delete " + file);
                        }
                    } else {
                        hooks.deleteFileIfExists(file);
                    }
                    return internalActualDownload(backend, proxy, url, file, progressCallback, hooks);
                } catch (InterruptedException ie) {
                    // In each retry failure the rejected-range exception is attached as
                    // suppressed, so both causes stay visible.
                    Exceptions.addSuppressed(ie, e);
                    throw ie;
                } catch (TransportException te) {
                    Exceptions.addSuppressed(te, e);
                    throw te;
                } catch (IOException ioe) {
                    Exceptions.addSuppressed(ioe, e);
                    throw ioe;
                }
            }
            // Any other BasicHTTPException, or a range error with no partial data on disk,
            // propagates unchanged.
            throw e;
        }
    }

    /**
     * Downloads through one proxy and reports success to the selector. On a proxy-auth failure it
     * retries with updated credentials from the selector until success, a non-auth error, or the
     * selector giving up.
     */
    protected String internalDownloadWithProxy(Object context, URL url, HttpBackend backend, final HTTPProxy proxy, final File file, final ProgressCallback progressCallback, DownloadHooksInterface hooks) throws TransportException, InterruptedException, IOException, ProxySelectorException {

        String sha256;
        try {

            backend.setProxy(proxy);
            getLogger().info("Try Proxy: " + proxy);
            info("Download to " + file + " Size before: " + file.length() + " bytes");
            sha256 = internalActualDownload(backend, proxy, url, file, progressCallback, hooks);
            getProxySelector().onSuccess(context, url, proxy);
            info("Connection ok. Downloaded " + file + ": " + file.length() + " bytes");
            return sha256;

        } catch (final IOException e) {
            // A cancelled thread gets an InterruptedException carrying the IOException as
            // suppressed, instead of going through proxy handling.
            if (Thread.interrupted()) {
                throw Exceptions.addSuppressed(new InterruptedException(), e);
            }
            HTTPProxy usedProxy = backend.getProxy();

            if (isProxyAuthRequired(e, backend)) {
                log(e);
                info("Proxy Auth Required");
                int retries = 0;
                while (true) {
                    // Proxy is not OK, Proxy Auth Required.
                    final HTTPProxy newProxy = getProxySelector().updateProxyAuth(context, ++retries, usedProxy, getProxyAuthHeaders(e, backend), url);
                    if (newProxy != null) {

                        info("Proxy Auth try1: " + usedProxy + " Native HTTP:" + usedProxy.isPreferNativeImplementation());
                        try {

                            backend.setProxy(newProxy);
                            usedProxy = newProxy;
                            info("Download to " + file + " Size before: " + file.length() + " bytes");
                            // Each retry resumes from whatever the failed attempt left on disk,
                            // because internalActualDownload hashes the existing bytes and
                            // appends.
                            sha256 = internalActualDownload(backend, newProxy, url, file, progressCallback, hooks);
                            info("Connection ok. Downloaded " + file + ": " + file.length() + " bytes");
                            getProxySelector().onSuccess(context, url, newProxy);
                            return sha256;
                        } catch (final IOException e1) {
                            // A non-auth failure ends the retries. The proxy is reported as
                            // working if the server answered, and that newer error is rethrown.
                            if (!isProxyAuthRequired(e1, backend)) {
                                // No more AUTH Required.Throw
                                validateProxySuccessOnIOException(context, e1, getProxySelector(), newProxy, url);
                                throw e1;
                            }
                            info("Proxy Auth Failed:");
                            log(e1);
                            continue;
                        }
                    }
                    info("Got no Proxy AUth Infos.");
                    break;

                }

                throw e;

            }
            // A 404 on a "/lastchance" URL is logged only as the info constant; every other
            // failure is logged in full. The exception is rethrown in both cases.
            if (url.toString().contains("/lastchance")) {
                InvalidResponseCode ivrc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
                if (ivrc != null && ivrc.getCode() == HTTPConstants.ResponseCode.ERROR_NOT_FOUND.getCode()) {
                    info(NO_LAST_CHANCE_FOUND_GOOD);
                } else {
                    log(e);
                }

            } else {
                log(e);
            }
            throw e;
        }
    }

    /**
     * Fetches the whole response into memory through one proxy. It uses the same auth-retry loop
     * as post, and creates a progress listener only when a callback was given.
     */
    protected byte[] internalGetWithProxy(Object context, final URL url, HttpBackend backend, final ProgressCallback progressCallback, final HTTPProxy proxy) throws InterruptedException, IOException, ProxySelectorException {
        byte[] ret;

        final DownloadProgress downloadProgress;
        if (progressCallback != null) {
            downloadProgress = new DownloadProgress() {

                @Override
                public void increaseLoaded(long increase) {

                    super.increaseLoaded(increase);

                    progressCallback.updateLoadedBytes(getLoaded());
                }

                @Override
                public void onConnect(HTTPConnection connection) throws IOException {

                    progressCallback.onConnect(connection);
                }

                @Override
                public void onConnected(HTTPConnection connection) throws IOException {
                    progressCallback.onConnected(connection);
                }

                @Override
                public void onDisconnected(HTTPConnection connection) {

                    progressCallback.onDisconnected(connection);
                }

                @Override
                public void onException(HTTPConnection connection, Throwable exception) {

                    progressCallback.onException(connection, exception);
                }

                @Override
                public void setLoaded(long loaded) {

                    super.setLoaded(loaded);
                    progressCallback.setLoadedBytes(loaded);
                }

                @Override
                public void setTotal(long total) {

                    super.setTotal(total);
                    progressCallback.updateTotalBytes(total);
                }

            };
        } else {
            downloadProgress = null;
        }
        try {

            backend.setProxy(proxy);
            info("Get Try with Proxy " + proxy);
            // Without a callback the backend receives null as its progress listener.
            ret = backend.download(url, downloadProgress, -1);
            if (backend.getConnection().getResponseMessage() == "unknown HTTP response") {
                throw new IOException("unknown HTTP response");
            }
            getProxySelector().onSuccess(context, url, proxy);

            info("Connection OK: " + ret.length + " Bytes loaded");

            return ret;
        } catch (final IOException e) {
            // Interrupt handling matches the other per-proxy methods: the flag is cleared and the
            // IOException is kept as suppressed.
            if (Thread.interrupted()) {
                throw Exceptions.addSuppressed(new InterruptedException(), e);
            }
            HTTPProxy usedProxy = backend.getProxy();

            if (isProxyAuthRequired(e, backend)) {
                info("Proxy Auth Required");
                int retries = 0;
                while (true) {
                    // Proxy is not OK, Proxy Auth Required.
                    final HTTPProxy newProxy = getProxySelector().updateProxyAuth(context, ++retries, usedProxy, getProxyAuthHeaders(e, backend), url);
                    if (newProxy != null) {

                        info("Proxy Auth try 2: " + newProxy + " Native HTTP:" + newProxy.isPreferNativeImplementation());
                        try {

                            backend.setProxy(newProxy);
                            usedProxy = newProxy;
                            // Auth retries reuse the same listener, so the callback also sees the
                            // events of the retried attempt.
                            ret = backend.download(url, downloadProgress, -1);
                            getProxySelector().onSuccess(context, url, newProxy);
                            info("Connection OK: " + ret.length + " Bytes loaded");
                            return ret;

                        } catch (final IOException e1) {
                            log(e1);

                            if (!isProxyAuthRequired(e1, backend)) {
                                // No more AUTH Required.Throw
                                info("No proxy Auth");
                                validateProxySuccessOnIOException(context, e1, getProxySelector(), newProxy, url);
                                throw e1;
                            }
                            info("Proxy Auth Failed anyway");
                            continue;
                        }
                    }
                    info("Got no Proxy AUth Infos.");
                    break;

                }

                throw e;

            }
            // Non-auth failures are logged here, with 404 causes reduced to one line, and rethrown
            // for the caller's proxy decision.
            log(e);
            throw e;
        }
    }

    /**
     * Returns true if a ProxyAuthException is anywhere in the chain, if the exception's connection
     * shows 407 or any proxy-authenticate header, or if the backend's connection does so while a
     * real proxy is set. For example, a direct connection (HTTPProxy.NONE) with a 407 on the
     * backend but no InvalidResponseCode gives false.
     */
    protected boolean isProxyAuthRequired(IOException e, HttpBackend backend) {
        if (Exceptions.containsInstanceOf(e, ProxyAuthException.class)) {
            return true;
        }

        InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        if (irc != null && irc.getConnection() != null) {
            List<String> proxyAuths = irc.getConnection().getHeaderFields("proxy-authenticate");
            int responseCode = irc.getConnection().getResponseCode();
            if (responseCode == HTTPConstants.ResponseCode.PROXY_AUTH_REQUIRED.getCode() || (proxyAuths != null && proxyAuths.size() > 0)) {
                return true;
            }
        }
        // The backend is consulted only for a real proxy, so a server-side challenge on a direct
        // connection is not taken as proxy authentication.
        if (backend.getConnection() != null && backend.getProxy() != null && !HTTPProxy.NONE.equals(backend.getProxy())) {
            List<String> proxyAuths = backend.getConnection().getHeaderFields("proxy-authenticate");
            int responseCode = backend.getConnection().getResponseCode();
            if (responseCode == HTTPConstants.ResponseCode.PROXY_AUTH_REQUIRED.getCode() || (proxyAuths != null && proxyAuths.size() > 0)) {
                return true;
            }

        }
        return false;

    }

    /**
     * Only the immediate cause is checked. A 404 nested deeper in the chain is still logged in
     * full.
     */
    private void log(Exception e) {
        LogInterface lLogger = getLogger();
        if (lLogger != null) {
            if (e.getCause() != null && e.getCause() instanceof InvalidResponseCode) {
                if (((InvalidResponseCode) e.getCause()).getCode() == HTTPConstants.ResponseCode.ERROR_NOT_FOUND.getCode()) {
                    // Not Found.... not a big deal...
                    info("ResponseCode: 404");
                    return;

                }
            }

            lLogger.log(e);
        }

    }

    @Override
    public void setProxySelector(ProxySelectorInterface proxySelector) {
        // Explicit guard that keeps the non-null rule of the proxySelector field.
        if (proxySelector == null) {
            throw new NullPointerException();
        }
        this.proxySelector = proxySelector;
    }

    /**
     * Decides whether the server was never reached. A timeout whose message contains "read" means
     * the connection was made, so it returns false. For example, "connect timed out" passes on to
     * the last check, where SocketTimeoutException, as a subclass of InterruptedIOException, gives
     * true.
     */
    protected boolean couldNotConnectToTheServer(Exception e) {
        SocketTimeoutException timeout = Exceptions.getInstanceof(e, SocketTimeoutException.class);

        if (timeout != null && timeout.getMessage() != null) {
            if (timeout.getMessage().toLowerCase(Locale.ENGLISH).contains("read")) {
                return false;

            }
        }

        // A DNS failure reported by a Squid proxy counts as a connect failure, matching the
        // bad-proxy rule in checkTryNextProxyOrGiveUp.
        InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        if (irc != null && irc.getConnection() != null) {
            if (HTTPConstants.ResponseCode.SERVERERROR_SERVICE_UNAVAILABLE.getCode() == irc.getConnection().getResponseCode()) {
                String squidError = irc.getConnection().getHeaderField("X-Squid-Error");
                if (squidError != null && squidError.trim().startsWith("ERR_DNS_FAIL")) {
                    getLogger().info("Bad Proxy. X-Squid-Error: " + squidError);
                    return true;
                }
            }
        }
        return Exceptions.containsInstanceOf(e, UnknownHostException.class, SocketException.class, InterruptedIOException.class);
    }

    /**
     * Reports the proxy as working when the server answered through it: a ServerException, or any
     * known response code other than 407. Connect failures and codes unknown to ResponseCode.get
     * leave the selector untouched.
     */
    private void validateProxySuccessOnIOException(Object context, Exception e, ProxySelectorInterface proxySelector, HTTPProxy proxy, URL url) {
        if (couldNotConnectToTheServer(e)) {
            return;
        }
        if (e instanceof ServerException) {
            proxySelector.onSuccess(context, url, proxy);
            return;
        }
        InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        if (irc != null && irc.getConnection() != null) {
            HTTPConstants.ResponseCode code = HTTPConstants.ResponseCode.get(irc.getConnection().getResponseCode());
            if (code != null && code != HTTPConstants.ResponseCode.PROXY_AUTH_REQUIRED) {
                proxySelector.onSuccess(context, url, proxy);
                return;
            }
        }
    }

}
