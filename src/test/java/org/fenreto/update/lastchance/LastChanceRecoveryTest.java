/*
 * Tests LastChanceManager in two ways. The first test runs a whole update check through
 * UpdateManager against a StandInUpdateServer that has no JD revision, and inspects the singleton
 * from getInstance once the update is over. The second test points httpSecondTry at a local
 * HttpServer that answers every request with an HTML error page.
 */
package org.fenreto.update.lastchance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.fenreto.standin.server.StandInUpdateServer;
import org.fenreto.update.UpdateManager;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.utils.Application;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Last-chance recovery (job 5): an update that fails hands the error to the last chance, which fetches the fix the
 * server names, decrypts it with the setup's key and runs it in this process.
 */
class LastChanceRecoveryTest {
    @TempDir
    File data;

    @Test
    void failedUpdateRunsTheServersFix() throws Exception {
        // the application has no revision on the server, so its check ends in an ERROR answer
        new File(data, "JD").mkdirs();
        // An empty updater revision, so only the application's check fails.
        new File(data, "JDU/1").mkdirs();
        // the fix sets the manager's flag when the updater's jar is in the root
        Files.write(new File(data, "JD/lastchance").toPath(), SelfTestLastChance.class.getName().getBytes(StandardCharsets.UTF_8));
        final File jar = Application.getResource("FenreTo.jar");
        // An empty FenreTo.jar in the application root; it is deleted in finally.
        Files.write(jar.toPath(), new byte[0]);
        final StandInUpdateServer server = new StandInUpdateServer(data, 0);
        server.start();
        try {
            Files.write(new File(data, "Setup.json").toPath(), ("{\"applicationIdentifier\":\"JD\",\"namespace\":\"JD\",\"updateServers\":[\"http://127.0.0.1:" + server.getPort() + "/jcgi/\"],\"publicSignatureKey\":\"" + server.getPublicKey() + "\"}").getBytes(StandardCharsets.UTF_8));
            final UpdateManager manager = new UpdateManager(JsonConfig.create(new File(data, "Setup").getAbsolutePath(), Setup.class), false);
            manager.runUpdateCheck(false);
            // Blocks until the update, including the last chance, is over before the state is
            // read.
            manager.waitForUpdate();
            final LastChanceManager lastChance = LastChanceManager.getInstance();
            assertTrue(lastChance.isFinished());
            assertNull(lastChance.getException());
            assertTrue(lastChance.isSelfTestLastChanceFlag());
            // A counter of 0 shows the server was reached.
            assertEquals(0, JsonConfig.create(LastChanceConfig.class).getNoConnectionCounter());
        } finally {
            server.stop();
            Files.delete(jar.toPath());
        }
    }

    @Test
    void anErrorPageInPlaceOfTheFixMeansThereIsNone() throws Exception {
        final HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            // Sent with status 200, so the error can only be recognized from the body.
            final byte[] body = "<html><title>404</title>Not Found</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        page.start();
        try {
            final String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/jcgi/lastchance?app=JD";
            // The page in place of the fix must end in NoLastChanceException.
            assertThrows(NoLastChanceException.class, () -> LastChanceManager.getInstance().httpSecondTry(new File(data, "lastchance.enc"), new File(data, "lastchance.jar"), url));
        } finally {
            page.stop(0);
        }
    }
}
