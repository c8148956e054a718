/*
 * Runs the built target/FenreTo.jar as a separate JVM in a temporary application folder against a
 * local StandInUpdateServer. That server serves JD revision 1 and JDU revisions 1 and 2.
 * startServer lays out the data tree, copies the jar and writes Setup.json; each test then may
 * place a FenreTo.jar in JDU/2, runs start(), and judges the result by files on disk and by the
 * combined process output in out.log.
 */
package org.fenreto.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.fenreto.standin.server.StandInUpdateServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The self update (job 4) as a user starts it: target/FenreTo.jar in an application folder, without a display,
 * against the stand-in server, whose JDU revision 2 serves a new FenreTo.jar.
 */
class SelfUpdateIT {
    /**
     * Has to be built before these tests run; it is copied into every application folder.
     */
    private static final File JAR = new File("target/FenreTo.jar");
    @TempDir
    File                      base;
    private File              data;
    private File              app;
    private File              log;
    private StandInUpdateServer server;

    @BeforeEach
    void startServer() throws Exception {
        data = new File(base, "data");
        app = new File(base, "app");
        // Both streams of every process started in a test are appended here.
        log = new File(base, "out.log");
        write(new File(data, "JD/1/standin-app/a.txt"), "one".getBytes(StandardCharsets.UTF_8));
        // Empty revision folders; tests put the served FenreTo.jar into JDU/2.
        new File(data, "JDU/1").mkdirs();
        new File(data, "JDU/2").mkdirs();
        server = new StandInUpdateServer(data, 0);
        server.start();
        write(new File(app, "FenreTo.jar"), Files.readAllBytes(JAR.toPath()));
        // Written where the jar looks for its update setup, naming the local server and its public
        // key.
        write(new File(app, "cfg/updateclient/Setup.json"), ("{\"applicationIdentifier\":\"JD\",\"namespace\":\"JD\",\"updateServers\":[\"http://127.0.0.1:" + server.getPort() + "/jcgi/\"],\"publicSignatureKey\":\"" + server.getPublicKey() + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    @Test
    void newUpdaterPassesItsSelfTestReplacesTheJarAndRestarts() throws Exception {
        final File served = new File(data, "JDU/2/FenreTo.jar");
        // A copy with an extra entry, so its bytes differ from the old jar and the comparison
        // below can tell whether it was replaced.
        Files.copy(JAR.toPath(), served.toPath());
        // Changes made through the zip file system are written to the jar when it is closed.
        try (FileSystem zip = FileSystems.newFileSystem(served.toPath())) {
            Files.write(zip.getPath("changed.txt"), new byte[] { 1 });
        }
        start();
        // the process restarted with -afterupdate updates the application
        final File rev = new File(app, "update/versioninfo/JD/rev");
        // The first process ends before the restarted one is done, so this polls up to 120 times
        // 500 ms, that is 60 seconds.
        for (int i = 0; i < 120 && !(rev.isFile() && output().contains("FenreTo is Up2Date")); i++) {
            Thread.sleep(500);
        }
        assertEquals("1", read(rev), output());
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(app, "FenreTo.jar").toPath()));
        assertEquals("2", read(new File(app, "update/versioninfo/JDU/rev")));
        assertEquals("one", read(new File(app, "standin-app/a.txt")));
        // The self update's temporary folder has to be gone afterwards.
        assertFalse(new File(app, "tmp/update/self/JDU").exists());
    }

    @Test
    void updaterThatCannotStartFailsItsSelfTestAndTheOldJarStays() throws Exception {
        // A jar holding only an empty x.txt and no manifest, which "java -jar" cannot start.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(data, "JDU/2/FenreTo.jar").toPath()))) {
            zip.putNextEntry(new ZipEntry("x.txt"));
        }
        start();
        assertTrue(output().contains("Update failed: Selftest has been terminated unexpectedly"), output());
        assertArrayEquals(Files.readAllBytes(JAR.toPath()), Files.readAllBytes(new File(app, "FenreTo.jar").toPath()));
        // No updater revision is recorded, because the self test failed.
        assertFalse(new File(app, "update/versioninfo/JDU/rev").exists());
    }

    @Test
    void startAfterAFailedSelfUpdateShowsTheTraceAndUpdates() throws Exception {
        // Starts the program the way it is started after a self update has failed, with the trace
        // as the argument.
        start("-selfupdateerror", "TRACE-OF-THE-SELF-TEST");
        assertTrue(output().contains("TRACE-OF-THE-SELF-TEST"), output());
        assertEquals("1", read(new File(app, "update/versioninfo/JD/rev")));
    }

    /**
     * Runs FenreTo.jar in the application folder without a display until the process ends.
     */
    private void start(String... args) throws IOException, InterruptedException {
        // Uses the java binary of the JVM running the tests.
        final List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", "FenreTo.jar"));
        cmd.addAll(Arrays.asList(args));
        final ProcessBuilder pb = new ProcessBuilder(cmd).directory(app).redirectErrorStream(true).redirectOutput(Redirect.appendTo(log));
        // Without DISPLAY the program runs without a display.
        pb.environment().remove("DISPLAY");
        final Process process = pb.start();
        // Waits at most 120 seconds; on a timeout the output so far is the failure message.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output());
    }

    private String output() throws IOException {
        return read(log);
    }

    private static String read(File file) throws IOException {
        // A missing file reads as "", so assertions fail with a message instead of an exception;
        // trim drops trailing line breaks.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
