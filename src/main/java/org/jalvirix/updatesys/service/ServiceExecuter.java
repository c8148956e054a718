/*
 * Runs a file through a local service by calling its /elevate HTTP endpoint with the
 * installation's access token and the file's absolute path, then collecting the console output
 * streamed back. execute refreshes the service version, maps 403 and other non-200 replies to
 * exceptions, reads the output line by line and turns its ExitCode line into an ExecuteResult.
 * Subclasses may override parseResponseLine to watch the output or createUrlString to change the
 * request.
 */
package org.jalvirix.updatesys.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.regex.Pattern;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.net.protocol.http.HTTPConstants;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.transport.exchange.ExecuteResult;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.encoding.URLEncode;
import org.jalvirix.utils.logging2.LogInterface;

public class ServiceExecuter {
    private final ServiceInstallation service;

    /**
     * Defaults are 15 minutes (900000 ms) to read and 10 seconds to connect; change them before
     * calling execute.
     */
    private int httpReadTimeout    = 15 * 60 * 1000;
    private int httpConnectTimeout = 10 * 1000;


    public int getHttpConnectTimeout() {
        return this.httpConnectTimeout;
    }

    public void setConnectTimeout(int timeout) {
        this.httpConnectTimeout = timeout;
    }

    public int getHttpReadTimeout() {
        return this.httpReadTimeout;
    }

    public void setHttpReadTimeout(int timeout) {
        this.httpReadTimeout = timeout;
    }

    public ServiceExecuter(final ServiceInstallation service) {
        this.service = service;
    }

    private ExecuteResult executeViaConnectService(final File file) throws ServiceExecutionExeption, IOException, InterruptedException {
        this.getLogger().info("Started: " + file + " Via Connect Service: ");
        final StringBuilder ret = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            // A version of zero or below, including -1 when both version endpoints failed, stops
            // execution before any request is sent.
            this.service.loadVersion();
            if (this.service.getVersion() <= 0) {
                throw new ServiceCouldNotLoadVersionException();
            }
            this.getLogger().info("Connect Service version: " + JSonStorage.serializeToJson(this.service.getRuntimeInfo()));
            URL url;
            try {
                url = new URL(this.createUrlString(file));
                // Each occurrence of the token is masked in the log; Pattern.quote stops
                // characters in the token from acting as regex syntax.
                this.getLogger().info("url-with-token: " + url.toString().replaceAll(Pattern.quote(this.service.accessToken), "*******"));
                this.getLogger().info("url: " + url.toString().replaceAll(Pattern.quote(this.service.accessToken), "*******"));
            } catch (final Throwable e) {
                throw new WTFException(e);
            }
            // Proxy.NO_PROXY keeps the loopback call off any configured proxy.
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(this.getHttpConnectTimeout());
            connection.setReadTimeout(this.getHttpReadTimeout());
            this.getLogger().info("Open connection");
            connection.connect();
            final int responseCode = connection.getResponseCode();
            this.getLogger().info("Connected. Response Code: " + responseCode);
            if (responseCode == HTTPConstants.ResponseCode.ERROR_FORBIDDEN.getCode()) {
                throw new ServiceBadSignatureException();
            } else if (responseCode != 200) {
                final String error = IO.readStreamToString(connection.getErrorStream(), -1);
                throw new ServiceUnexpectedResponseCodeException(responseCode, error);
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Interrupts are noticed only between received lines, not while a read is waiting.
                if (Thread.interrupted()) {
                    throw new InterruptedException("Interrupted Service Execution");
                }
                // Lines are joined with CRLF; a leading byte order mark is removed only while
                // nothing has been collected yet.
                if (ret.length() > 0) {
                    ret.append("\r\n");
                } else if (line.startsWith("\ufeff")) {
                    line = line.substring(1);
                }
                ret.append(line);
                this.getLogger().info(file.getName() + "-process> " + line);
                this.parseResponseLine(line);
            }
            final String consoleout = ret.toString();
            // A line break must precede ExitCode, so output ending done\r\nExitCode: -1 yields
            // exit code -1. A missing line throws instead of assuming a code.
            final String exitCode = new Regex(consoleout, ".*[\r\n]{1,2}ExitCode\\:\\s*(\\-?\\d+)").getMatch(0);
            if (exitCode == null) {
                throw new ServiceUnexpectednoExitCodeException(responseCode, consoleout);
            }
            return new ExecuteResult(Long.parseLong(exitCode), consoleout);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Hook that receives every output line after it is logged; it does nothing here.
     */
    protected void parseResponseLine(String line) {
    }

    protected String createUrlString(final File file) {
        // The token and the absolute path are RFC 2396 encoded for use as query values; the host
        // is always the loopback address.
        return "http://127.0.0.1:" + this.service.port + "/elevate?accessToken=" + URLEncode.encodeRFC2396(this.service.accessToken) + "&path=" + URLEncode.encodeRFC2396(file.getAbsolutePath());
    }

    public LogInterface getLogger() {
        return LogV3.I().getDefaultLogger();
    }

    public ExecuteResult execute(final File file) throws ServiceExecutionExeption, IOException, InterruptedException {
        return this.executeViaConnectService(file);
    }
}
