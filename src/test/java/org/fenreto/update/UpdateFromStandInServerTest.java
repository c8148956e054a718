/*
 * Drives UpdateManager through real update passes against a StandInUpdateServer that serves
 * revisions laid out as data/JD/<n>. Between passes a test changes the served tree and then checks
 * the installed files under standin-app in the application folder. cleanUp runs before and after
 * each test and removes the installed files, version info and tmp/update, so every test starts
 * with no revision installed. update() runs one pass, asserts that nothing is left pending, and
 * returns the installed revision.
 */
package org.fenreto.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.fenreto.standin.server.StandInUpdateServer;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.TestPackage;
import org.jalvirix.utils.Application;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update loop of UpdateManager (the updater, then the application: check, download into tmp/update with its info,
 * install the pending chain) against the stand-in update server. The revisions put their files into the folder "standin-app" of the application root.
 */
class UpdateFromStandInServerTest {
    @TempDir
    File data;

    StandInUpdateServer server;
    UpdateManager       manager;

    @BeforeEach
    void startServer() throws Exception {
        // Also runs before the test, so leftovers from an interrupted earlier run cannot count as
        // an installed revision.
        cleanUp();
        // An updater revision without files; the loop checks it before the application.
        new File(data, "JDU/1").mkdirs();
        server = new StandInUpdateServer(data, 0);
        server.start();
        write("Setup.json", "{\"applicationIdentifier\":\"JD\",\"namespace\":\"JD\",\"updateServers\":[\"http://127.0.0.1:" + server.getPort() + "/jcgi/\"],\"publicSignatureKey\":\"" + server.getPublicKey() + "\"}");
        manager = new UpdateManager(JsonConfig.create(new File(data, "Setup").getAbsolutePath(), Setup.class), false);
    }

    @AfterEach
    void stopServer() throws IOException {
        server.stop();
        cleanUp();
    }

    private static void cleanUp() throws IOException {
        for (final String rel : new String[] { "standin-app", "update/versioninfo/JD", "update/versioninfo/JDU", "tmp/update" }) {
            delete(Application.getResource(rel).toPath());
        }
    }

    @Test
    void updatesToEachNewRevisionAndThenIsUpToDate() throws Exception {
        // Exists only up to revision 2, to check that revision 3 removes it.
        write("JD/1/standin-app/a.txt", "one");
        write("JD/1/standin-app/old.txt", "old");
        final File app = Application.getResource("standin-app");
        assertEquals(1, update(manager));
        assertEquals("one", read(new File(app, "a.txt")));

        // Revision 2 starts as a copy of revision 1, and the lines below change it.
        copy("JD/1", "JD/2");
        write("JD/2/standin-app/a.txt", "two");
        write("JD/2/standin-app/sub/b.txt", "new");
        // A real zip with one entry, so the installed lib.jar is a valid archive.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "JD/2/standin-app/lib.jar")))) {
            zip.putNextEntry(new ZipEntry("x.txt"));
            zip.write(1);
        }
        assertEquals(2, update(manager));
        assertEquals("two", read(new File(app, "a.txt")));
        assertEquals("new", read(new File(app, "sub/b.txt")));
        assertTrue(new File(app, "lib.jar").isFile());
        // After revision 2 there is nothing newer, so the check answers null.
        assertNull(manager.getClient().checkForUpdate());
        assertEquals(2, manager.getClient().getDestRevision().getId());

        copy("JD/2", "JD/3");
        // Revision 3 drops old.txt and the folder sub; installing it has to remove both from the
        // application.
        Files.delete(new File(data, "JD/3/standin-app/old.txt").toPath());
        delete(new File(data, "JD/3/standin-app/sub").toPath());
        assertEquals(3, update(manager));
        assertFalse(new File(app, "old.txt").exists());
        assertFalse(new File(app, "sub").exists());
        assertEquals("two", read(new File(app, "a.txt")));
    }

    /**
     * Client options (job 8): their commands run after the files are in place; a failure the options ignore lets the
     * update go on, any other reverts the whole update and drops its package.
     */
    @Test
    void runsTheCommandsOfClientOptionsAndRevertsTheUpdateWhenOneFails() throws Exception {
        // The end of a clientOptions object: one command that exits 1, mapped to REVERT. Callers
        // put failedAction in front of it.
        final String fails = "\"executes\":[{\"cmd\":[\"sh\",\"-c\",\"exit 1\"],\"resultMapping\":[{\"query\":{\"exitcode\":1},\"action\":\"REVERT\"}]}]}";
        write("JD/1/standin-app/make.sh", "echo made > made.txt");
        // The command gets make.sh's path through %filepath%; the test expects its output in
        // standin-app.
        write("JD/1/standin-app/make.sh.clientOptions", "{\"executes\":[{\"cmd\":[\"sh\",\"%filepath%\"]}]}");
        write("JD/1/standin-app/a.txt", "one");
        // With IGNORE, revision 1 installs even though this command fails.
        write("JD/1/standin-app/a.txt.clientOptions", "{\"failedAction\":\"IGNORE\"," + fails);
        final File app = Application.getResource("standin-app");
        assertEquals(1, update(manager));
        assertEquals("made\n", read(new File(app, "made.txt")));

        copy("JD/1", "JD/2");
        write("JD/2/standin-app/a.txt", "two");
        write("JD/2/standin-app/b.txt", "new");
        // The same failing command, but now with REVERT.
        write("JD/2/standin-app/a.txt.clientOptions", "{\"failedAction\":\"REVERT\"," + fails);
        // Taken before the failing update, so the whole tree can be compared afterwards.
        final Map<String, String> before = TestPackage.snapshot(app);
        assertThrows(InstallException.class, () -> update(manager));
        assertEquals(before, TestPackage.snapshot(app));
        // The recorded super revision stays at 1 after the revert.
        assertEquals(1, manager.getClient().readSuperRevision().getId());

        // the reverted package does not stay pending: a later revision whose failure is ignored goes through, once
        copy("JD/2", "JD/3");
        // Revision 3 has revision 2's files, but a failure that is ignored.
        write("JD/3/standin-app/a.txt.clientOptions", "{\"failedAction\":\"IGNORE\"," + fails);
        assertEquals(3, update(manager));
        assertEquals("new", read(new File(app, "b.txt")));
        assertNull(manager.getClient().checkForUpdate());
    }

    /**
     * One pass of the program's update loop (the updater, then the application: check, download into tmp/update
     * beside its info, install the chain); nothing stays pending, and the download info and the backup list are gone.
     */
    private static int update(UpdateManager manager) throws Exception {
        // Runs the updater first, then the application: check, download into tmp/update, install.
        manager.runUpdateLoop();
        assertTrue(manager.getClient().getAWFFilesToInstall().isEmpty());
        assertFalse(new File(manager.getClient().getPackageFile() + ".json").exists());
        assertFalse(manager.getClient().getPathBuilder().getBackupFile(manager.getClient()).exists());
        // The revision that is now installed.
        return manager.getClient().readRevision().getId();
    }

    private void write(String rel, String text) throws IOException {
        final File file = new File(data, rel);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void copy(String from, String to) throws IOException {
        final Path src = new File(data, from).toPath();
        final Path dst = new File(data, to).toPath();
        try (Stream<Path> walk = Files.walk(src)) {
            for (final Path p : (Iterable<Path>) walk::iterator) {
                // The walk yields src itself first, so dst is created before its children.
                // Files.copy fails if a target already exists.
                Files.copy(p, dst.resolve(src.relativize(p)));
            }
        }
    }

    private static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse order removes children before their directory; a missing path is
                // skipped.
                for (final Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }
}
