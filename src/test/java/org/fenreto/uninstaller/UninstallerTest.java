/*
 * Checks that Uninstaller.run, driven by a Setup.json in the program root, runs the uninstall
 * command and deletes exactly what the rule includes and does not exclude.
 */
package org.fenreto.uninstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.jalvirix.updatesys.client.TestPackage;
import org.jalvirix.utils.Application;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The uninstall (job 9) of the application in the program's root, as its setup's uninstall info says.
 */
class UninstallerTest {
    @AfterEach
    void cleanUp() throws Exception {
        // Children come before their folders because Files.deleteIfExists removes a directory only
        // when it is empty.
        for (final String rel : new String[] { "uninstall-app/protected/keep.txt", "uninstall-app/protected", "uninstall-app", "uninstalled.txt", "cfg/updateclient/Setup.json" }) {
            Files.deleteIfExists(Application.getResource(rel).toPath());
        }
    }

    @Test
    void runsTheExecsAndRemovesWhatTheRulesIncludeButNotWhatTheyExclude() throws Exception {
        final File root = Application.getResource("");
        TestPackage.write(root, "uninstall-app/a.txt", "a");
        TestPackage.write(root, "uninstall-app/sub/b.txt", "b");
        TestPackage.write(root, "uninstall-app/protected/keep.txt", "keep");
        // Single quotes keep the JSON readable in Java; they are turned into double quotes before
        // the file is written.
        TestPackage.write(root, "cfg/updateclient/Setup.json", ("{'applicationIdentifier':'JD','namespace':'JD','uninstall':{"
                + "'executes':[{'cmd':['sh','-c','echo bye > uninstalled.txt']}],"
                + "'rules':[{'dir':'uninstall-app','include':['.*'],'exclude':['.*/protected/.*']}]}}").replace('\'', '"'));
        Uninstaller.run();
        assertEquals(Map.of("protected", "<dir>", "protected/keep.txt", "keep"), TestPackage.snapshot(Application.getResource("uninstall-app")));
        // The command writes uninstalled.txt by a relative path, and the test reads it from the
        // program root. echo adds the trailing newline.
        assertEquals("bye\n", Files.readString(Application.getResource("uninstalled.txt").toPath()));
    }
}
