package org.fenreto.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Stream;

import org.fenreto.standin.server.StandInUpdateServer;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.TestPackage;
import org.jalvirix.utils.Application;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Extensions: the application asks the extension manager for one, and the next update against the stand-in server
 * brings or removes the files whose server options name it. Every round is a new start of the program.
 */
class ExtensionsTest {
    /**
     * Serves as the server's data folder and also holds the Setup.json the test reads.
     */
    @TempDir
    File data;

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        // Runs before as well as after each test, so leftovers of an aborted run do not change the
        // first assertion.
        delete("extensions", "update/versioninfo/JD", "update/versioninfo/JDU", "tmp/update", "cfg/org.fenreto.updatev2.UpdateSettings.json");
    }

    @Test
    void extensionFilesComeWithTheInstallationRequestAndGoWithTheUninstallation() throws Exception {
        // The serverOptions file next to the jar ties it to the extension id chat through
        // parentIDList.
        TestPackage.write(data, "JD/1/extensions/JDChat.jar", "chat");
        TestPackage.write(data, "JD/1/extensions/JDChat.jar.serverOptions", "{\"parentIDList\":[\"chat\"]}");
        new File(data, "JDU/1").mkdirs();
        // Port 0 is passed here; the real port is read back through getPort when the update URL is
        // built.
        final StandInUpdateServer server = new StandInUpdateServer(data, 0);
        server.start();
        try {
            TestPackage.write(data, "Setup.json", "{\"applicationIdentifier\":\"JD\",\"namespace\":\"JD\",\"updateServers\":[\"http://127.0.0.1:" + server.getPort() + "/jcgi/\"],\"publicSignatureKey\":\"" + server.getPublicKey() + "\"}");
            // The path is given without the .json ending of the file written just before.
            final Setup setup = JsonConfig.create(new File(data, "Setup").getAbsolutePath(), Setup.class);
            final File jar = Application.getResource("extensions/JDChat.jar");
            // With no request made, no extension is installed and the jar is never written into
            // the program resources.
            assertEquals(Set.of(), update(setup));
            assertFalse(jar.exists());

            new UpdateManager(setup, false).getClient().getExtensionManager().requestInstallation("chat");
            assertEquals(Set.of("chat"), update(setup));
            assertEquals("chat", Files.readString(jar.toPath()));

            new UpdateManager(setup, false).getClient().getExtensionManager().requestUninstallation("chat");
            assertEquals(Set.of(), update(setup));
            assertFalse(jar.exists());
        } finally {
            server.stop();
        }
    }

    /**
     * One start of the program: a new update manager runs its update loop.
     *
     * @return the installed extensions afterwards
     */
    private static Set<String> update(Setup setup) throws Exception {
        final UpdateManager manager = new UpdateManager(setup, false);
        manager.runUpdateLoop();
        return manager.getClient().getExtensionManager().getInstalled();
    }

    static void delete(String... rels) throws Exception {
        for (final String rel : rels) {
            final Path path = Application.getResource(rel).toPath();
            if (Files.exists(path)) {
                try (Stream<Path> walk = Files.walk(path)) {
                    // Reverse order puts each path after everything below it, e.g.
                    // extensions/JDChat.jar before extensions, so every folder is already empty
                    // when it is deleted.
                    for (final Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                        Files.delete(p);
                    }
                }
            }
        }
    }
}
