/*
 * Downloads a recovery jar from the update server, decrypts it and runs it, at most once for the
 * singleton, and counts repeated connection failures across runs. run calls internalRun, which
 * builds the request URL from the client's server, application id, key hash, jar hash and
 * revisions, then passes it through each registered UrlModifier. download then tries several HTTP
 * routes in turn. Each route writes to a temporary source file, decrypts it with an RSA public key
 * into a temporary jar, and raises NoLastChanceException when the server has no file. The jar then
 * runs in-process through LastChanceUtils, with an external run as the fallback outside self
 * tests. setClients, setLogger and setSelfTest must be called before run for their values to take
 * effect.
 */
package org.fenreto.update.lastchance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.UrlModifier;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.NoConnectionException;
import org.jalvirix.updatesys.client.defaultimpl.http.ProxySelectorImpl;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceUtils;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.fenreto.update.JDUpdateClient;
import org.fenreto.update.ProxySelector;
import org.fenreto.update.SelfUpdateClient;
import org.fenreto.update.locale.T;

public class LastChanceManager {
    /**
     * Created eagerly when the class loads, so the constructor, its config load and its system
     * property run once per class loader.
     */
    private static final LastChanceManager INSTANCE = new LastChanceManager();

    public static LastChanceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Set by the first run call; later calls return at once, so the check happens at most once.
     */
    private boolean         started  = false;

    public boolean isStarted() {
        return started;
    }

    /**
     * Set in run's finally block whatever the outcome, including the early return for self tests.
     */
    private boolean finished = false;
    /**
     * run reads this once at its start, so a change made after that has no effect on the running
     * check.
     */
    private volatile boolean        selfTest;
    private volatile JDUpdateClient client;
    private volatile SelfUpdateClient selfClient;
    private LogInterface              logger;
    /**
     * Failure caught from internalRun, kept for callers after run; stays null on success or when a
     * normal run finds no last-chance file.
     */
    private Throwable                 exception;

    public boolean isFinished() {
        return finished;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Filled by initProxyList; if that call fails it stays null, and the later proxy lookups meet
     * that as an error that their own catch blocks handle.
     */
    private volatile ProxySelector proxySelector      = null;
    /**
     * Set to true by code inside the downloaded jar, such as SelfTestLastChance, through
     * setSelfTestLastChanceFlag.
     */
    private volatile boolean       selfTestLastChanceFlag     = false;
    /**
     * Only ever assigned true, once an attempt has stored a remote file; internalRun uses it to
     * tell a missing connection apart from a later failure such as decryption.
     */
    private volatile boolean       downloadOK;
    private final LastChanceConfig             config;
    /**
     * Copy-on-write, so addModifier may run on another thread while createLastChanceUrl iterates.
     */
    private final CopyOnWriteArrayList<UrlModifier>modifier = new CopyOnWriteArrayList<UrlModifier>();
    public boolean isSelfTestLastChanceFlag() {
        return selfTestLastChanceFlag;
    }

    public void addModifier(UrlModifier urlModifier) {
        modifier.add(urlModifier);
    }

    private LastChanceManager() {
        this.config = JsonConfig.create(LastChanceConfig.class);
        // Sets a JVM-wide system property as a side effect of creating the singleton.
        System.setProperty("classloader_00000001", "org.fenreto.update.launcher.CL2");
    }

    /**
     * The started check is synchronized, so concurrent callers cannot start two runs; a second
     * caller blocks until the first finishes, then returns.
     */
    public synchronized void run() {
        if (started) {
            return;
        }
        started = true;
        boolean selfTest = isSelfTest();
        try {

            // A failure here is only logged, so the download still runs.
            try {
                initProxyList();
            } catch (Throwable e) {
                log(e);
            }
            try {
                internalRun(selfTest);

            } catch (Throwable e) {
                log(e);
                this.exception = e;
            }
            // A self test returns here, before the counter changes or the config is written.
            if (exception != null) {
                if (selfTest) {
                    // exception is to be handled in logfile
                    return;
                }

                // Counts consecutive no-connection failures. Example: starting from 0, the third
                // failing run makes it 3 and shows the dialog, and each later failure shows it
                // again until a success resets it to 0.
                if (exception instanceof NoConnectionException) {
                    // noconnection
                    config.setNoConnectionCounter(config.getNoConnectionCounter() + 1);
                    if (config.getNoConnectionCounter() >= 3) {
                        Dialog.getInstance().showExceptionDialog(T.T.error_last_chance_connection_title(), T.T.error_last_chance_connection_message(), exception);
                    }
                } else if (exception instanceof UpdateServerOfflineException) {

                } else if (exception instanceof ClassNotFoundException) {

                } else {
                    // Only errors other than the three types above reach this dialog; an offline
                    // server and ClassNotFoundException pass silently and leave the counter
                    // unchanged.
                    Dialog.getInstance().showExceptionDialog(T.T.error_last_chance_title(), T.T.error_last_chance_message(), exception);
                }
            } else {
                // last chance success
                config.setNoConnectionCounter(0);
            }
            // Persists the counter after the non-self-test outcomes above, including the silent
            // ones.
            config._getStorageHandler().write();
        } finally {
            finished = true;
        }
    }

    private void initProxyList() {
        proxySelector = ProxySelector.getInstance();
    }

    private void internalRun(boolean isSelfTest) throws IOException, FailedException, NoLastChanceException, LastChanceFailedException, NoConnectionException, UpdateServerOfflineException, ClassNotFoundException {
        File srcFile = null;
        File dstFile = null;
        try {
            srcFile = Application.getTempFile("lastChanceSrc", "lch");
            dstFile = Application.getTempFile("lastChanceDst", ".jar");
            final String url = createLastChanceUrl(isSelfTest);
            // Checks that the URL parses before any download; a malformed one surfaces as
            // IOException and reaches run's generic error dialog.
            try {
                new URL(url);
            } catch (Throwable e3) {
                throw new IOException("Invalid lastChanceURL:" + url, e3);
            }
            try {
                download(isSelfTest, srcFile, dstFile, url);
            } catch (FailedException e1) {
                // downloadOk is the flag is the User has a Connection. If it is true, we had a Download but something else failed -
                // > exception
                if (!downloadOK) {

                    if (Exceptions.containsInstanceOf(e1, UpdateServerOfflineException.class)) {
                        throw new UpdateServerOfflineException(e1);
                    }
                    throw new NoConnectionException(e1);
                }

                throw e1;
            } catch (NoLastChanceException e1) {
                // In a normal run, a missing last-chance file is not an error; returning without
                // an exception lets run reset the counter.
                if (isSelfTest) {
                    throw e1;
                }
                // ignore in normal environment

                return;
            }
            // The encrypted download is no longer needed once dstFile holds the decrypted jar.
            srcFile.delete();
            try {
                // Runs the jar in-process and passes this manager, so code inside the jar can call
                // back, as SelfTestLastChance does.
                LastChanceUtils.runLastChanceInterface(dstFile, this);
            } catch (LastChanceFailedException e) {
                LoggerFactory.getDefaultLogger().log(e);
                if (isSelfTest) {
                    throw e;
                }
                // Outside self tests, a failure in-process falls back to running the jar
                // externally; a failure there propagates to run.
                LastChanceUtils.runExternal(dstFile);
            }
        } finally {
            if (srcFile != null) {
                srcFile.delete();
            }
            // Normal runs leave dstFile on disk; only self tests delete it.
            if (isSelfTest && dstFile != null) {
                dstFile.delete();
            }
        }
    }

    /**
     * Tries in order: the update client, HttpClientImpl with proxy selection, the basic download
     * with no proxy, then each listed proxy. The first success returns. A self test stops after
     * the first try. A NoLastChanceException from any try ends the chain.
     */
    protected void download(boolean isSelfTest, File srcFile, File dstFile, final String url) throws NoLastChanceException, FailedException {
        // Holds the failure of the update-client attempt, which is what callers see if every later
        // attempt also fails.
        final FailedException firstException;
        try {
            httpFirstTry(srcFile, dstFile, url);
            return;
        } catch (FailedException e) {
            // failed. we do not need to try other stuff in self test. no user is here to see it anyway
            if (isSelfTest) {
                throw e;
            }
            log(e);
            firstException = e;
        }
        try {
            httpSecondTry(srcFile, dstFile, url);
            return;
        } catch (FailedException e) {
            log(e);
        }
        try {
            httpThirdTry(srcFile, dstFile, url, null);
            return;
        } catch (FailedException e) {
            log(e);
        }
        // MAybe using a Proxy?

        try {
            // Errors while listing proxies are caught below, logged and end the loop; a
            // NoLastChanceException from any proxy attempt is rethrown instead.
            for (HTTPProxy proxy : proxySelector.getProxies(this, new URL(url))) {
                try {
                    httpThirdTry(srcFile, dstFile, url, proxy);
                    return;
                } catch (FailedException e) {
                    log(e);
                }
            }
        } catch (final NoLastChanceException e) {
            throw e;
        } catch (final Throwable e) {
            LoggerFactory.getDefaultLogger().log(e);
        }
        // last try failed. rethrow the original one
        throw firstException;
    }

    /**
     * Plain download through LastChanceUtils, used once with no proxy and once per listed proxy;
     * it reports a missing file by returning false rather than through a status code.
     */
    private void httpThirdTry(File srcFile, File dstFile, final String url, HTTPProxy proxy) throws FailedException, NoLastChanceException {
        srcFile.delete();
        srcFile.getParentFile().mkdirs();
        // 30 s to connect and 60 s per read, in milliseconds.
        final int connectTimeout = 30 * 1000;
        final int readTimeout = 60 * 1000;
        try {
            if (!LastChanceUtils.lastChanceBasicDownload(url, srcFile, connectTimeout, readTimeout, proxy)) {
                throw new NoLastChanceException();
            }
            // remote file was found and downloaded
            downloadOK = true;
            // Decodes the Base64 key from getPublicKey as an X.509 RSA public key; any failure
            // here is wrapped as FailedException while downloadOK stays true.
            LastChanceUtils.decryptLastChanceJar(srcFile, dstFile, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(this.getPublicKey()))));
        } catch (final NoLastChanceException e) {
            throw e;
        } catch (Throwable e) {
            // A failed decrypt may mean the server returned an error page; check404 turns such a
            // page into NoLastChanceException.
            check404(srcFile);
            throw new FailedException(e);
        }
    }

    /**
     * Second route: a standalone HttpClientImpl with its own proxy handling, independent of the
     * update client used in httpFirstTry.
     */
    public void httpSecondTry(File srcFile, File dstFile, final String url) throws FailedException, NoLastChanceException {
        // download using appworkutils httpClient. Support for 1) Proxy 2) Authentication. In theory, this should be able to download
        // everything we can get
        // manually
        try {

            srcFile.delete();
            srcFile.getParentFile().mkdirs();
            LogInterface logger = getLogger();
            HttpClientImpl httpClient = new HttpClientImpl(logger);
            // Consulted only when the shared proxySelector throws.
            final ProxySelectorImpl defaultProxySelector = new ProxySelectorImpl(logger);
            // Each method falls back from proxySelector to defaultProxySelector and then to a fixed
            // answer, so selection errors never abort the download.
            httpClient.setProxySelector(new ProxySelectorInterface() {

                @Override
                public HTTPProxy updateProxyAuth(Object sender, int requests, HTTPProxy cHTTPProxy, List<String> requestedAuthenticates, URL url) throws ProxySelectorException {
                    try {
                        return proxySelector.updateProxyAuth(sender, requests, cHTTPProxy, requestedAuthenticates, url);
                    } catch (Throwable e) {
                        log(e);
                        try {
                            return defaultProxySelector.updateProxyAuth(sender, requests, cHTTPProxy, requestedAuthenticates, url);
                        } catch (Throwable e2) {
                            log(e2);
                            return null;
                        }
                    }
                }

                @Override
                public boolean onSuccess(Object sender, URL url, HTTPProxy cHTTPProxy) {
                    try {
                        return proxySelector.onSuccess(sender, url, cHTTPProxy);
                    } catch (Throwable e) {
                        log(e);
                        try {
                            return defaultProxySelector.onSuccess(sender, url, cHTTPProxy);
                        } catch (Throwable e2) {
                            log(e2);
                            return false;
                        }
                    }
                }

                @Override
                public HTTPProxy onNoConnection(Object sender, List<HTTPProxy> noProxies, URL url) throws ProxySelectorException {
                    try {
                        return proxySelector.onNoConnection(sender, noProxies, url);
                    } catch (Throwable e) {
                        log(e);
                        try {
                            return defaultProxySelector.onNoConnection(sender, noProxies, url);
                        } catch (Throwable e2) {
                            log(e2);
                            return null;
                        }
                    }
                }

                @Override
                public List<HTTPProxy> getProxies(Object sender, URL url) {
                    try {
                        return proxySelector.getProxies(sender, url);
                    } catch (Throwable e) {
                        log(e);
                        try {
                            return defaultProxySelector.getProxies(sender, url);
                        } catch (Throwable e2) {
                            log(e2);
                            // The last resort is a list holding only HTTPProxy.NONE, so the client
                            // never gets an empty or null list from here.
                            ArrayList<HTTPProxy> lst = new ArrayList<HTTPProxy>();
                            lst.add(HTTPProxy.NONE);
                            return lst;
                        }
                    }
                }

                @Override
                public boolean setDialogAskAuthRequiredAllowedForCurrentThread(boolean b) {
                    return false;
                }

                @Override
                public boolean setDialogAskNoConnectionAllowedForCurrentThread(boolean b) {
                    return false;
                }

                @Override
                public boolean isDialogAskAuthRequiredAllowedForCurrentThread(Object sender) {
                    return true;
                }

                @Override
                public boolean isDialogAskNoConnectionAllowedForCurrentThread(Object sender) {
                    return true;
                }

            });
            httpClient.download(this, new URL(url), srcFile, null, null);
            // No file, or a file under 10 bytes, counts as a failed download; WTFException sends
            // that case to the catch block like any other error.
            if (srcFile.exists() && srcFile.length() >= 10) {
                // remotefile found
                downloadOK = true;
            } else {
                throw new WTFException();
            }
            LastChanceUtils.decryptLastChanceJar(srcFile, dstFile, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(this.getPublicKey()))));
        } catch (Throwable e) {
            // Walks the cause chain from e; a 404 InvalidResponseCode anywhere in it becomes
            // NoLastChanceException, and errors while reading the response code are ignored.
            Throwable cause = e;
            do {
                try {
                    if (cause instanceof InvalidResponseCode) {

                        if (((InvalidResponseCode) cause).getConnection().getResponseCode() == 404) {
                            throw new NoLastChanceException();
                        }
                    }
                } catch (final NoLastChanceException e2) {
                    throw e2;
                } catch (Throwable e2) {
                }
                // Stops at the last cause, or at one that is its own cause; only then does
                // check404 inspect the file and the original e get wrapped.
                if (cause.getCause() != null && cause.getCause() != cause) {
                    cause = cause.getCause();
                } else {
                    check404(srcFile);
                    throw new FailedException(e);
                }
            } while (true);
        }
    }

    /**
     * First route, using an HTTP client built by the update client's builder; it fails at once if
     * setClients has not supplied a client.
     */
    public void httpFirstTry(File srcFile, File dstFile, final String url) throws FailedException, NoLastChanceException {
        try {
            // Removes leftovers of an earlier attempt, so the size and 404 checks see only this
            // download's bytes; the other two routes do the same.
            srcFile.delete();
            srcFile.getParentFile().mkdirs();
            if (getClient() == null) {
                // Caught below like any other failure, so a missing client becomes a
                // FailedException and download moves on to the next route.
                throw new Exception("No Client set yet");
            }
            HttpClientInterface httpClient = client.getBuilder().createHTTPClient(client);

            httpClient.download(this, new URL(url), srcFile, null, null);
            if (srcFile.exists() && srcFile.length() >= 10) {
                // remotefile found
                downloadOK = true;
            } else {
                throw new WTFException();
            }
            LastChanceUtils.decryptLastChanceJar(srcFile, dstFile, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(this.getPublicKey()))));
        } catch (Throwable e) {
            // Asks Exceptions.getInstanceof for the InvalidResponseCode instead of walking the
            // causes by hand as httpSecondTry does.
            final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
            try {
                if (irc != null) {
                    if (irc.getConnection().getResponseCode() == 404) {
                        throw new NoLastChanceException();
                    }
                }
            } catch (final NoLastChanceException e2) {
                throw e2;
            } catch (Throwable e2) {
            }
            // Also runs when no client was set; srcFile was just deleted, so check404 then skips
            // it.
            check404(srcFile);

            throw new FailedException(e);
        }
    }

    /**
     * Reads only files under 500 KiB (512000 bytes); larger files are never treated as error
     * pages.
     */
    private void check404(File srcFile) throws NoLastChanceException {
        // check if the remote file is a 404 page

        if (srcFile.exists() && srcFile.length() < 500 * 1024l) {
            try {
                // Lowercasing with Locale.ENGLISH makes both matches ignore case, so
                // "<TITLE>404</TITLE>" or "Not Found" also qualify.
                final String content = IO.readFileToString(srcFile).toLowerCase(Locale.ENGLISH);
                if (content.contains("<title>404</title>")) {
                    throw new NoLastChanceException();
                }
                if (content.contains("not found")) {
                    throw new NoLastChanceException();
                }
            } catch (NoLastChanceException e) {
                throw e;
            } catch (Exception e) {
                // Read errors are logged and swallowed, so the caller still throws its
                // FailedException.
                LoggerFactory.getDefaultLogger().log(e);
            }
        }
    }

    /**
     * Prints the stack trace when no logger has been set, and never lets a logging error escape.
     */
    private void log(Throwable e) {
        try {
            LogInterface lLogger = getLogger();
            if (lLogger != null) {
                lLogger.log(e);
            } else {
                e.printStackTrace();
            }
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Without a client, or when the client's key is null, the built-in Base64 key is used, so the
     * result is never null.
     */
    private String getPublicKey() {
        // Use client publickey if available
        JDUpdateClient lClient = getClient();
        String ret = null;
        if (lClient != null) {
            ret = lClient.getSetup().getPublicSignatureKey();
        }
        if (ret == null) {
            // Use JD key as default
            ret = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxKoqP5C4dw4Q+Tck6k+ib3Mi3GbkTKOc1mU+LhuBItSpMrc1HfCamEuL2KHl/S7vuh7Q2zi+xZWAkg/Nm2IK650/PMeDYMrsfwIJJNVtJbDUwr65W5Fu/Smn9CvOoo3+UYd+UVRdfjv81BRlPEudWjZUkJAwZV72hOcpAhmj1Y26RVuUk513EfFTTAXEbePwIPvUuzdSIFq2jH87ZDCVNebYUXOqHdNZVGlX93ipnXlYxs6Nlp84N7RtXIbtohGD/1FvCRy0vK+zXrNtOkHrVfBWCy/d9bnWSOGJ5qgFKp9yxRGQWz1fnr5uOjBhc07IpCGUfmW545GIFV/PJ1E37wIDAQAB";
        }
        return ret;

    }

    /**
     * Returns null for a null, missing or directory file and for any read or digest error;
     * otherwise returns lowercase hex of the digest named by type, such as "MD5".
     */
    public static String getFileHash(final File file, final String type) {

        if (file == null || !file.exists() || file.isDirectory()) {
            return null;
        }
        FileInputStream fis = null;
        MessageDigest md = null;
        try {

            md = MessageDigest.getInstance(type);

            final byte[] buffer = new byte[32767];
            int n = 0;
            fis = new FileInputStream(file);
            // read returns -1 at end of file; a read of 0 bytes is skipped rather than fed to the
            // digest.
            while ((n = fis.read(buffer)) >= 0) {
                if (n > 0) {
                    md.update(buffer, 0, n);
                }
            }
        } catch (final Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // fis is still null if getInstance or the stream constructor failed; this catch
                // then absorbs the resulting exception.
                fis.close();
            } catch (final Throwable e) {
            }
        }

        return byteArrayToHex(md.digest());
    }

    /**
     * Writes two lowercase hex digits per byte, so a 16-byte MD5 digest gives 32 characters.
     */
    public static String byteArrayToHex(final byte[] digest) {
        final StringBuilder ret = new StringBuilder();
        for (final byte d : digest) {

            // Masking with 0xff reads the byte as 0 to 255: byte -1 gives "ff", and byte 10 gives
            // "a", which is padded below to "0a".
            final String tmp = Integer.toHexString(d & 0xff);
            if (tmp.length() < 2) {
                ret.append('0');
            }
            ret.append(tmp);
        }
        return ret.toString();
    }

    /**
     * Parameter order is fixed: app, pkh, jh, then rev and srev, urev and surev, then the
     * self-test pair.
     */
    protected String createLastChanceUrl(boolean isSelfTest) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getAPIUrl());
        sb.append("lastchance");
        sb.append("?");
        sb.append("app=");
        sb.append(this.getAppID());
        addPKH(sb);
        addFenreToJarMd5(sb);
        addRevisions(sb);
        if (isSelfTest) {
            sb.append("&rt=ST");
            sb.append("&st=1");
        }

        String lastChanceUrl = sb.toString();
        // Modifiers run in insertion order, each on the previous result; a modifier that throws,
        // or whose result does not parse as a URL, is skipped and the earlier URL kept.
        for (UrlModifier m : modifier) {
            try {
                String newStr = m.run(lastChanceUrl);
                new URL(newStr);
                lastChanceUrl = newStr;

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return lastChanceUrl;
    }

    /**
     * Each pair is added only when its client is set, so a run without setClients sends neither
     * pair.
     */
    private void addRevisions(StringBuilder sb) {
        JDUpdateClient lClient = getClient();
        if (lClient != null) {
            sb.append("&rev=").append(lClient.readRevision().getId());
            sb.append("&srev=").append(lClient.readSuperRevision().getId());
        }

        SelfUpdateClient lSelfClient = getSelfClient();
        if (lSelfClient != null) {
            sb.append("&urev=").append(lSelfClient.readRevision().getId());
            sb.append("&surev=").append(lSelfClient.superReadRevision().getId());
        }

    }

    private void addFenreToJarMd5(StringBuilder sb) {
        try {
            // Falls back to the jar holding this class if FenreTo.jar is missing. Any error
            // leaves jh out.
            File file = Application.getResource("FenreTo.jar");
            if (!file.exists()) {
                file = Application.getJarFile(LastChanceManager.class);
            }
            // MD5 of the whole jar, as 32 hex characters.
            String hash = getFileHash(file, "MD5");
            sb.append("&jh=");
            sb.append(hash);

        } catch (final Throwable e) {
        }
    }

    /**
     * Sent only when an update client is set, even though getPublicKey would supply the built-in
     * key without one.
     */
    private void addPKH(StringBuilder sb) {
        JDUpdateClient lClient = getClient();
        if (lClient != null) {
            String publicKey = getPublicKey();
            if (publicKey != null) {
                // hash of publickey
                try {
                    MessageDigest md = MessageDigest.getInstance("md5");
                    // Hashes the Base64 text of the key as UTF-8, not the decoded key bytes; the
                    // hex encoding matches byteArrayToHex.
                    byte[] digest = md.digest(publicKey.getBytes("UTF-8"));
                    final StringBuilder ret = new StringBuilder();
                    ret.append("&");
                    ret.append("pkh=");
                    for (final byte d : digest) {

                        final String tmp = Integer.toHexString(d & 0xff);
                        if (tmp.length() < 2) {
                            ret.append('0');
                        }
                        ret.append(tmp);
                    }
                    sb.append(ret.toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Without a client, the identifier is a fixed string.
     */
    private String getAppID() {
        JDUpdateClient lClient = getClient();
        if (lClient == null) {
            return "JD";
        }
        return lClient.getSetup().getApplicationIdentifier();
    }

    /**
     * Uses the fixed server when there is no client, or when its update server is empty or does
     * not start with "http".
     */
    private String getAPIUrl() {
        String fallBackUpdServer = "http://update.jalvirix.org/jcgi/";
        JDUpdateClient lClient = getClient();
        if (lClient == null) {
            return fallBackUpdServer;
        }

        String updServer = lClient.getUpdateServer();
        if (StringUtils.isEmpty(updServer) || !updServer.startsWith("http")) {
            return fallBackUpdServer;
        }

        // Ensures a trailing slash so that the "lastchance" appended by createLastChanceUrl forms
        // a path segment: a value ending in jcgi becomes jcgi/lastchance.
        if (!updServer.endsWith("/")) {
            updServer += "/";
        }
        return updServer;
    }

    /**
     * Must be set before run, which reads it once.
     */
    public void setSelfTest(boolean selfTest) {
        this.selfTest = selfTest;
    }

    public boolean isSelfTest() {
        return selfTest;
    }

    /**
     * Either may be null; a null client drops its parameters from the URL, and a null update
     * client also disables httpFirstTry and the client key.
     */
    public void setClients(JDUpdateClient client, SelfUpdateClient selfUpdateClient) {
        this.client = client;
        this.selfClient = selfUpdateClient;
    }

    public JDUpdateClient getClient() {
        return client;
    }

    public SelfUpdateClient getSelfClient() {
        return selfClient;
    }

    public void setLogger(LogInterface logger) {
        this.logger = logger;
    }

    public LogInterface getLogger() {
        return logger;
    }

    /**
     * Called by code inside the downloaded jar during a self test; read back through
     * isSelfTestLastChanceFlag.
     */
    public void setSelfTestLastChanceFlag(boolean b) {
        selfTestLastChanceFlag = b;

    }

}
