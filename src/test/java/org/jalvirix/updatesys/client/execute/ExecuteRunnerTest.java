/*
 * Runs ExecuteRunner against Exec objects parsed from JSON, whose commands run through sh. The
 * effects on disk show up in app, the client's install root. A new runner and folder are made for
 * each test, so files touched in one test cannot affect another.
 */
package org.jalvirix.updatesys.client.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.TestPackage;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.Exec;
import org.jalvirix.updatesys.transport.exchange.setup.ExecuteResultAction;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules an Exec runs by: conditions, result mapping, elevation modes and the timeout.
 */
class ExecuteRunnerTest {
    @TempDir
    File          dir;
    File          app;
    ExecuteRunner runner;

    @BeforeEach
    void createRunner() throws Exception {
        app = new File(dir, "app");
        app.mkdirs();
        // A setup without servers; the runner's second argument is null.
        runner = new ExecuteRunner(new UpdateClient(TestPackage.setup("APP"), TestPackage.builder(app, new File(dir, "state"))), null);
    }

    /** json with ' for " */
    static Exec exec(String json) {
        // Swapping ' for " lets the JSON sit in Java strings without escapes. The empty anonymous
        // TypeRef subclass carries the Exec type.
        return JSonStorage.restoreFromString(json.replace('\'', '"'), new TypeRef<Exec>(Exec.class) {
        });
    }

    @Test
    void conditionsAndTheFirstMatchingResultMappingDecideWhetherTheInstallationGoesOn() throws Exception {
        // The tests expect this query not to match. failAction then decides the outcome: CONTINUE
        // returns and REVERT throws, and the touch never runs in either case.
        final String touch = "'cmd':['sh','-c','touch skipped'],'conditions':[{'query':{'osFamily':'OS2'},'failAction':";
        runner.run(exec("{" + touch + "'CONTINUE'}]}"));
        assertFalse(new File(app, "skipped").exists());
        assertEquals(ExecuteResultAction.REVERT, assertThrows(InstallException.class, () -> runner.run(exec("{" + touch + "'REVERT'}]}"))).getAction());
        assertFalse(new File(app, "skipped").exists());

        // Mappings are tried in order. Exit 3 hits the first and continues even though it also
        // matches "§ne" 0, while exit 2 misses the first and hits REVERT.
        final String mapping = "'resultMapping':[{'query':{'exitcode':3},'action':'CONTINUE'},{'query':{'exitcode':{'§ne':0}},'action':'REVERT'}]";
        runner.run(exec("{'cmd':['sh','-c','exit 3']," + mapping + "}"));
        final InstallException e = assertThrows(InstallException.class, () -> runner.run(exec("{'cmd':['sh','-c','echo error=disk full; exit 2'],'errorPattern':'^error=(.+)'," + mapping + "}")));
        // errorPattern's capture group from the command output becomes the message under "en".
        assertEquals("disk full", e.getErrorMessage().get("en"));
        // no mapping matches: the installation goes on
        runner.run(exec("{'cmd':['sh','-c','exit 5'],'resultMapping':[{'query':{'exitcode':0},'action':'REVERT'}]}"));
    }

    @Test
    void elevationModesAreTriedInOrderAndATimeoutFails() throws Exception {
        // "started" exists only if the fallback NONE ran, since the next call shows ADMIN alone
        // fails.
        runner.run(exec("{'cmd':['sh','-c','touch started'],'elevation':['ADMIN','NONE']}"));
        assertTrue(new File(app, "started").exists());
        assertThrows(ExecuteAdminElevationFailedException.class, () -> runner.run(exec("{'cmd':['sh','-c','exit 0'],'elevation':['ADMIN']}")));
        // a command that cannot start is a result the mapping may accept
        runner.run(exec("{'cmd':['" + new File(dir, "missing") + "'],'resultMapping':[{'query':{'exceptionClass':{'§ne':null}},'action':'CONTINUE'}]}"));
        // The 10 second sleep must be stopped within 4 seconds. The catch-all mapping does not
        // turn the timeout into CONTINUE.
        assertTimeoutPreemptively(Duration.ofSeconds(4), () -> {
            assertThrows(ExecuteTimedOutException.class, () -> runner.run(exec("{'cmd':['sh','-c','sleep 10'],'timeout':300,'resultMapping':[{'query':{},'action':'CONTINUE'}]}")));
        });
    }
}
