/*
 * Exercises HttpClientImpl download and get against a JDK HttpServer that serves 300000 fixed
 * pseudo-random bytes. /dl/pkg honours "Range: bytes=N-" with a 206 answer and Content-Range,
 * /dl/norange always sends the whole body, and two 404 contexts differ only by the JCGI header.
 * The tests cover resuming a partial file, starting over when the range is ignored, how 404s map
 * to exceptions, and the caller passed to the proxy selector.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class HttpClientImplTest {

    /**
     * Filled once in startServer with seed 7, so its bytes are the same on every run.
     */
    private static final byte[]     CONTENT = new byte[300000];
    private static HttpServer       server;
    /**
     * Written on the server thread and read on the test thread, so it is volatile.
     */
    private static volatile String  lastRange;

    @BeforeAll
    static void startServer() throws IOException {
        new Random(7).nextBytes(CONTENT);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // honours "Range: bytes=N-" like the update server
        server.createContext("/dl/pkg", ex -> {
            lastRange = ex.getRequestHeaders().getFirst("Range");
            // Only the open-ended "bytes=N-" form is honoured; any other header gets the full 200
            // answer.
            final Matcher m = lastRange == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(lastRange);
            if (m != null && m.matches()) {
                final int from = Integer.parseInt(m.group(1));
                // For example, from 70000 this sends "bytes 70000-299999/300000" and the last
                // 230000 bytes.
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (CONTENT.length - 1) + "/" + CONTENT.length);
                send(ex, 206, Arrays.copyOfRange(CONTENT, from, CONTENT.length));
            } else {
                send(ex, 200, CONTENT);
            }
        });
        // a server that ignores ranges
        server.createContext("/dl/norange", ex -> send(ex, 200, CONTENT));
        server.createContext("/dl/missing", ex -> send(ex, 404, "not here".getBytes()));
        server.createContext("/jcgi/missing", ex -> {
            ex.getResponseHeaders().add("JCGI", "1");
            send(ex, 404, "unknown package".getBytes());
        });
        server.start();
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        // Closing the body stream ends the exchange.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static URL url(String path) throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Test
    void resumedDownloadGivesTheWholeFileAndItsHash(@TempDir Path dir) throws Exception {
        final File file = dir.resolve("pkg.awf").toFile();
        // The first 70000 bytes stand for an interrupted download.
        Files.write(file.toPath(), Arrays.copyOf(CONTENT, 70000));
        final String hash = new HttpClientImpl(null).download(null, url("/dl/pkg"), file, null);
        // The client resumes at the partial file's length.
        assertEquals("bytes=70000-", lastRange);
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
        // The hash is compared in lower case, because the case of the returned hex is not fixed
        // here.
        assertEquals(sha256(CONTENT), hash.toLowerCase());

        // refused range: the partial file is dropped and loaded again from the start
        Files.write(file.toPath(), Arrays.copyOf(CONTENT, 1000));
        final String again = new HttpClientImpl(null).download(null, url("/dl/norange"), file, null);
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
        assertEquals(sha256(CONTENT), again.toLowerCase());
    }

    @Test
    void notFoundEndsTheRequestAsServerOfflineOrAsServerAnswer(@TempDir Path dir) throws Exception {
        final File file = dir.resolve("x.awf").toFile();
        // A plain 404 surfaces as UpdateServerOfflineException, and the code 404 can be recovered
        // from it as an InvalidResponseCode.
        final UpdateServerOfflineException offline = assertThrows(UpdateServerOfflineException.class, () -> new HttpClientImpl(null).download(null, url("/dl/missing"), file, null));
        assertEquals(404, Exceptions.getInstanceof(offline, InvalidResponseCode.class).getCode());
        // the update server marks its own answers with the JCGI header, read from the failed response
        assertThrows(ServerException.class, () -> new HttpClientImpl(null).download(null, url("/jcgi/missing"), file, null));
    }

    @Test
    void theProxySelectorIsAskedWithTheCallersContext() throws Exception {
        final List<Object> contexts = new ArrayList<Object>();
        final HttpClientImpl http = new HttpClientImpl(null);
        http.setProxySelector(new ProxySelectorImpl((LogInterface) null) {
            @Override
            public synchronized List<HTTPProxy> getProxies(Object caller, URL url) {
                // The caller is recorded and the choice left to super, so the proxies used stay
                // the same.
                contexts.add(caller);
                return super.getProxies(caller, url);
            }
        });
        http.get("caller", url("/dl/norange"));
        // A single get asks the selector once, with the exact caller object passed to get.
        assertEquals(List.of("caller"), contexts);
    }
}
