/*
 * Runs an UpdateClient against a JDK HttpServer on a free local port. The client lists a second
 * address first, at which nothing listens, so every request has to fall back to the live server.
 * The tests cover the update check with a wait answer, the download, the install and the final
 * check, then batch answers matched to jobs by id, and the mapping of error statuses to
 * exceptions. Each handler answers on the server's thread, and the test reads the results
 * afterwards.
 */
package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.batch.JobRequest;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class UpdateClientTest {
    @TempDir
    File                       dir;
    HttpServer                 server;
    String                     base;
    String                     unreachable;
    /** the pkg answer to send; null: computed from the request */
    AtomicReference<String>    answer = new AtomicReference<String>();

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system choose a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/jcgi/";
        // The socket is opened on a free port and closed at once, so connections to that port are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/jcgi/";
        }
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private UpdateClient client() throws Exception {
        // The unreachable server comes first and base second.
        return new UpdateClient(TestPackage.setup("APP", unreachable, base), TestPackage.builder(new File(dir, "app"), new File(dir, "state")));
    }

    @Test
    void checksDownloadsAndInstallsTryingServersAndMirrorsInOrder() throws Exception {
        // Revision 7 with folder lib and file lib/a.txt, read back as bytes once closed.
        final byte[] pkg = Files.readAllBytes(new TestPackage(dir, "7.awf", 7).folder("lib").file("lib/a.txt", "a").close().toPath());
        final String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pkg));
        final AtomicInteger checks = new AtomicInteger();
        server.createContext("/jcgi/pkg", exchange -> {
            // The rev query parameter is the client's current revision and may be negative.
            final Matcher rev = Pattern.compile("[?&]rev=(-?\\d+)").matcher(exchange.getRequestURI().getRawQuery());
            rev.find();
            final String json;
            // A client already at 7 gets OK. This branch does not count toward checks, because the
            // else-if is not reached.
            if ("7".equals(rev.group(1))) {
                json = "{\"status\":\"OK\",\"destRevision\":7}";
            } else if (checks.getAndIncrement() == 0) {
                json = "{\"status\":\"WAIT\",\"destRevision\":7,\"checkInterval\":1}";
            } else {
                // The relative "dl/pkg" is resolved against the base. The broken mirror sends the
                // right number of zero bytes, so only the hash tells it apart from pkg.
                json = "{\"status\":\"URL\",\"destRevision\":7,\"hash\":\"" + hash + "\",\"size\":" + pkg.length + ",\"contentSize\":" + pkg.length + ",\"encrypted\":false,\"urls\":[{\"priority\":1,\"url\":\"dl/pkg\"},{\"priority\":5,\"url\":\"" + base + "dl/broken\"}]}";
            }
            send(exchange, json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/jcgi/dl/pkg", exchange -> send(exchange, pkg));
        server.createContext("/jcgi/dl/broken", exchange -> send(exchange, new byte[pkg.length]));

        final UpdateClient client = client();
        final PackageResponseInterface response = client.checkForUpdate();
        // Two counted checks were made, WAIT and then URL.
        assertEquals(2, checks.get());
        assertEquals(7, client.getDestRevision().getId());
        final File file = client.downloadPackage(response);
        // The saved file must hold exactly the pkg bytes, not the mirror's zeros.
        assertArrayEquals(pkg, Files.readAllBytes(file.toPath()));

        client.runPackageInstallation(file);
        assertEquals("a", Files.readString(new File(dir, "app/lib/a.txt").toPath()));
        assertEquals(7, client.readRevision().getId());
        // The client now sends rev=7, gets OK, and checkForUpdate returns null.
        assertNull(client.checkForUpdate());
    }

    @Test
    void batchAnswersReachTheirJobsById() throws Exception {
        // answers the first job true, every other false, in reverse order
        server.createContext("/jcgi/batch", exchange -> {
            // Job ids are collected in request order.
            final Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String jobs = "";
            // first is true only on the first pass. Each job is put in front of the earlier ones,
            // so ids 1 then 2 come back as id 2 "false" followed by id 1 "true".
            for (boolean first = true; id.find(); first = false) {
                jobs = "{\"name\":\"EVENT\",\"json\":\"" + first + "\",\"id\":" + id.group(1) + "}" + (jobs.isEmpty() ? "" : ",") + jobs;
            }
            // The answer body starts with "batch:\r\n" ahead of the JSON.
            send(exchange, ("batch:\r\n{\"jobs\":[" + jobs + "]}").getBytes(StandardCharsets.UTF_8));
        });
        // Only the live server is used here.
        final UpdateClient client = new UpdateClient(TestPackage.setup("APP", base), TestPackage.builder(new File(dir, "app"), new File(dir, "state")));
        final UpdateClientBatchRequest br = new UpdateClientBatchRequest(client);
        // withID gives the job the id its answer is matched by.
        final JobRequest first = br.add(new JobRequest("EVENT", "a").withID());
        final JobRequest second = br.add(new JobRequest("EVENT", "b").withID());
        client.batchRequest(br);
        // The first job gets true even though its answer comes last, so answers reach jobs by id
        // rather than by position.
        assertEquals(Boolean.TRUE, first._getResponse().restoreParameter(TypeRef.BOOLEAN));
        assertEquals(Boolean.FALSE, second._getResponse().restoreParameter(TypeRef.BOOLEAN));
    }

    @Test
    void errorAnswersBecomeTheirExceptions() throws Exception {
        // Each request sends whatever answer holds at that moment.
        server.createContext("/jcgi/pkg", exchange -> send(exchange, answer.get().getBytes(StandardCharsets.UTF_8)));
        final UpdateClient client = client();
        answer.set("{\"status\":\"ERROR\",\"destRevision\":-1,\"errorCode\":\"LOCKED\"}");
        assertThrows(ServerLockedException.class, client::checkForUpdate);
        answer.set("{\"status\":\"ERROR\",\"destRevision\":-1,\"errorCode\":\"PACKAGE_FAILED\"}");
        assertThrows(PackageCreateException.class, client::checkForUpdate);
        answer.set("{\"status\":\"LASTCHANCE\",\"urls\":[]}");
        assertThrows(LastChanceException.class, client::checkForUpdate);
        // a self update answer is read; this client has no step for it
        answer.set("{\"status\":\"SELFUPDATE\"}");
        // The exact message is checked, not just the exception type.
        assertEquals("Unexpected answer: SELFUPDATE", assertThrows(TransportException.class, client::checkForUpdate).getMessage());
    }
}
