/*
 * Represents one found service installation: its folder, HTTP port and access token, plus a
 * version taken from the folder name and a RuntimeInfo loaded from the running service. The
 * constructor parses versionFromName once. loadVersion must run before getVersion reports anything
 * but -1, and each call first clears the previous result. Identity rests on the port and directory
 * text produced by toString, which getInstallations relies on to drop duplicates.
 */
package org.jalvirix.updatesys.service;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.encoding.URLEncode;
import org.jalvirix.utils.logging2.LogInterface;

public class ServiceInstallation {
    /**
     * The formatted name is v. followed by eight digits, six digits and a millisecond count joined
     * by underscores; the old name is v. followed by one number. Both allow one extra _number
     * suffix, which is ignored.
     */
    public static final String   FOLDER_NAME_FORMATED = "v\\.(\\d{8}_\\d{6}_\\d+)(_\\d+)?";

    public static final String   FOLDERNAME_OLD       = "v\\.(\\d+)(_\\d+)?";

    /**
     * Read timeout for both version calls; their connect timeout is a fixed 5000 ms.
     */
    private static final int     READ_TIMEOUT_SERVICE = 60 * 1000;

    /**
     * Null until setLogger receives a non-null value; getLogger then falls back to the default
     * logger.
     */
    private LogInterface         logger;

    private long                 versionFromName      = 0;
    public final int             port;
    public final String          accessToken;
    public final File            directory;
    private RuntimeInfo          runtimeInfo;

    public void setLogger(final LogInterface logger) {
        if (logger != null) {
            this.logger = logger;
        }
    }

    public ServiceInstallation(final int port, final String accessToken, final File installDir) {
        this.port = port;
        this.accessToken = accessToken;
        this.directory = installDir;
        versionFromName = 0;
        // The old pattern is checked first. A formatted name has one underscore-number group too
        // many to fully match it, so it falls to the second branch. Example: v.42_3 gives
        // versionFromName 42.
        if (directory.getName().matches(FOLDERNAME_OLD)) {
            try {
                final Matcher matcher = Pattern.compile(FOLDERNAME_OLD).matcher(installDir.getName());
                if (matcher.find()) {
                    final String versionString = matcher.group(1);
                    versionFromName = Long.parseLong(versionString);
                }
            } catch (final RuntimeException e) {
                getLogger().log(e);
            }
        } else if (directory.getName().matches(FOLDER_NAME_FORMATED)) {
            try {
                final Matcher matcher = Pattern.compile(FOLDER_NAME_FORMATED).matcher(installDir.getName());
                if (matcher.find()) {
                    final String versionString = matcher.group(1);
                    // The captured digits are read as date, time and milliseconds in the default
                    // time zone and stored as epoch milliseconds; a parse failure leaves 0.
                    final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.GERMANY);
                    versionFromName = df.parse(versionString).getTime();
                }
            } catch (final ParseException e) {
                getLogger().log(e);
            } catch (final RuntimeException e) {
                getLogger().log(e);
            }
        }
    }

    public LogInterface getLogger() {
        final LogInterface logger = this.logger;
        if (logger != null) {
            return logger;
        }
        return LogV3.I().getDefaultLogger();
    }

    public File getDirectory() {
        return directory;
    }

    public long getVersionFromName() {
        return versionFromName;
    }

    @Override
    public String toString() {
        return " PORT:" + port + " DIR: " + directory;
    }

    /**
     * Hash and equality both use the toString text, so they cover port and directory but not the
     * token.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ServiceInstallation)) {
            return false;
        }
        return obj.toString().equals(toString());
    }

    public long getVersion() {
        return runtimeInfo == null ? -1 : runtimeInfo.getVersion();
    }

    @SuppressWarnings("resource")
    public void loadVersion() {
        // Cleared first so that a failed reload reports -1 instead of an older version.
        runtimeInfo = null;
        URLConnection connection = null;
        try {
            // first try the current jsonbased api of the CS
            getLogger().info("Call http://127.0.0.1:" + port + "/info?accessToken=*******");
            // Preferred source: the /info endpoint returns JSON that is restored into RuntimeInfo;
            // a null result or negative version throws into the fallback below.
            connection = new URL("http://127.0.0.1:" + port + "/info?accessToken=" + URLEncode.encodeRFC2396(accessToken)).openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(ServiceInstallation.READ_TIMEOUT_SERVICE);
            try {
                runtimeInfo = JSonStorage.restoreFromString(IO.readInputStreamToString(connection.getInputStream()), RuntimeInfo.TYPE);
            } finally {
                if (connection != null) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
            if (runtimeInfo == null || runtimeInfo.getVersion() < 0) {
                throw new Exception("Deprecated CS Version:" + getVersion());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            getLogger().log(e);
        } catch (Throwable e2) {
            try {
                // fall back to the legacy plain text version api
                getLogger().info("Call http://127.0.0.1:" + port + "/version?&accessToken=*******");
                // Fallback: the plain-text /version endpoint is parsed for key names and a build
                // date.
                connection = new URL("http://127.0.0.1:" + port + "/version?accessToken=" + URLEncode.encodeRFC2396(accessToken)).openConnection(Proxy.NO_PROXY);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(ServiceInstallation.READ_TIMEOUT_SERVICE);
                try {
                    final String version = IO.readInputStreamToString(connection.getInputStream());
                    final ArrayList<String> deployers = new ArrayList<String>();
                    final ArrayList<String> providers = new ArrayList<String>();
                    // Splits the text at each "Key(s) ". In every piece, the text before the first
                    // colon is the key name and each "- X Key" entry files it by type, so "Main: -
                    // Provider Key - Deployer Key" lists Main as both provider and deployer. Other
                    // types are ignored.
                    for (final String name : version.split("Key\\(s\\) ")) {
                        final String keyname = new Regex(name, "([^\\:]*)").getMatch(0);
                        final String[] types = new Regex(name, "- (\\S+) Key").getColumn(0);
                        if (types != null) {
                            for (final String keyType : types) {
                                if ("Provider".equalsIgnoreCase(keyType)) {
                                    providers.add(keyname);
                                } else if ("Deployer".equalsIgnoreCase(keyType)) {
                                    deployers.add(keyname);
                                }
                            }
                        }
                    }
                    final RuntimeInfo ri = new RuntimeInfo();
                    ri.setDeployerKeys(deployers.toArray(new String[deployers.size()]));
                    ri.setProviderKeys(providers.toArray(new String[providers.size()]));
                    getLogger().info(this + " Version Response: " + version);
                    // Runs of whitespace in the build date are collapsed to one space so the
                    // dd.MM.yyyy HH:mm:ss pattern parses; the resulting epoch milliseconds become
                    // the version.
                    final String dateString = new Regex(version, "Build Date: (\\d+\\.\\d+\\.\\d+\\s+\\d+:\\d+:\\d+)").getMatch(0).replaceAll("\\s+", " ");
                    try {
                        ri.setVersion(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).parse(dateString).getTime());
                        // runtimeInfo is set only when the date parses, so an unparsable date
                        // leaves the version at -1.
                        runtimeInfo = ri;
                    } catch (ParseException e1) {
                        getLogger().exception("Exception in ServiceInstallation.loadVersion", e1);
                    }
                } finally {
                    if (connection != null) {
                        ((HttpURLConnection) connection).disconnect();
                    }
                }
            } catch (final UnsupportedEncodingException e1) {
                // Fallback failures are logged with the first attempt's error attached through
                // Exceptions.addSuppressed; nothing is rethrown.
                getLogger().log(Exceptions.addSuppressed(e1, e2));
            } catch (final MalformedURLException e1) {
                getLogger().log(Exceptions.addSuppressed(e1, e2));
            } catch (final IOException e1) {
                getLogger().log(Exceptions.addSuppressed(e1, e2));
            } catch (final RuntimeException e1) {
                getLogger().log(Exceptions.addSuppressed(e1, e2));
            }
        }
    }

    public RuntimeInfo getRuntimeInfo() {
        return runtimeInfo;
    }
}
