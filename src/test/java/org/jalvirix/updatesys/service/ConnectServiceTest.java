package org.jalvirix.updatesys.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.fenreto.standin.connect.StandInConnectServer;
import org.fenreto.standin.connect.StandInConnectService;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.TestPackage;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.execute.ExecuteRunner;
import org.jalvirix.updatesys.client.service.ConnectServiceExecutionException;
import org.jalvirix.updatesys.transport.exchange.Exec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An Exec with CONNECT_SERVICE elevation, run by the connect service that ServiceUtils finds (here the stand-in that
 * CONNECT_SERVICE_CLASS names).
 */
class ConnectServiceTest {
    static {
        // Set in a static initializer so it is already present before any test method or setup
        // code runs.
        System.setProperty(ServiceUtils.CONNECT_SERVICE_CLASS, StandInConnectService.class.getName());
    }

    @TempDir
    File                 dir;
    StandInConnectServer server;
    ExecuteRunner        runner;

    @BeforeEach
    void startService() throws Exception {
        System.setProperty(StandInConnectService.DIR_PROPERTY, new File(dir, "service").getPath());
        server = new StandInConnectServer(new File(dir, "service/v.1"), 0);
        server.start();
        final File app = new File(dir, "app");
        app.mkdirs();
        runner = new ExecuteRunner(new UpdateClient(TestPackage.setup("APP"), TestPackage.builder(app, new File(dir, "state"))), null);
    }

    @AfterEach
    void stopService() {
        server.stop();
        System.clearProperty(StandInConnectService.DIR_PROPERTY);
    }

    /**
     * Always writes the same package.zip in the temp dir, so one test can build one package.
     * Signing only creates an empty package.zip.signature beside it, so the two tests differ in
     * whether that file exists, not in what it holds.
     */
    private File pkg(String launch, boolean signed) throws Exception {
        final File ret = new File(dir, "package.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ret))) {
            zip.putNextEntry(new ZipEntry("launch.bat"));
            zip.write(launch.getBytes(StandardCharsets.UTF_8));
        }
        if (signed) {
            new File(dir, "package.zip.signature").createNewFile();
        }
        return ret;
    }

    /**
     * Builds the JSON with single quotes, and replace turns them into double quotes before
     * parsing. A non-empty more must start with a comma: exec(p, "") parses
     * {"cmd":["<p>"],"elevation":["CONNECT_SERVICE"]}.
     */
    private static Exec exec(File pkg, String more) {
        return JSonStorage.restoreFromString(("{'cmd':['" + pkg + "'],'elevation':['CONNECT_SERVICE']" + more + "}").replace('\'', '"'), new TypeRef<Exec>(Exec.class) {
        });
    }

    @Test
    void runsAPackageThroughTheRunningServiceAndGetsItsExitCode() throws Exception {
        // The script prints hello and exits with 3. The single mapping matches only on exit code 3
        // and console output containing hello ((?s) lets . cross the newlines).
        final Exec exec = exec(pkg("echo hello\nexit 3", true), ",'resultMapping':[{'query':{'exitcode':3,'console':{'§regex':'(?s).*hello.*'}},'action':'REVERT','message':{'en':'three'}}]");
        // The REVERT action comes back as an InstallException carrying the mapping's English
        // message, so both the exit code and the console text must have returned from the service.
        assertEquals("three", assertThrows(InstallException.class, () -> runner.run(exec)).getErrorMessage().get("en"));
    }

    @Test
    void aPackageWithoutSignatureIsRefused() throws Exception {
        final Exec exec = exec(pkg("exit 0", false), "");
        // Without the signature file the run fails with ConnectServiceExecutionException, whose
        // cause names the bad signature.
        assertInstanceOf(ServiceBadSignatureException.class, assertThrows(ConnectServiceExecutionException.class, () -> runner.run(exec)).getCause());
    }
}
