/*
 * Checks installing on exit. A package and its info file placed in the pending update folder are
 * installed by an UpdateManager created with true, and both are removed afterwards. A second test,
 * skipped without a display, checks that text set on UpdateOnExitGuiWrapper before it is shown
 * appears in its window. ExtensionsTest.delete clears the resources involved before and after each
 * test.
 */
package org.fenreto.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.fenreto.update.gui.UpdateOnExitGuiWrapper;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.TestPackage;
import org.jalvirix.utils.Application;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installing on exit (-update): the update manager installs the package waiting in tmp/update without asking a server.
 */
class InstallOnExitTest {
    /**
     * TestPackage builds the package here before it is moved into the pending folder.
     */
    @TempDir
    File dir;

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        ExtensionsTest.delete("onexit-app", "update/versioninfo/JD", "tmp/update", "cfg/org.fenreto.updatev2.UpdateSettings.json");
    }

    @Test
    void installsThePendingPackageAndRemovesIt() throws Exception {
        TestPackage.write(Application.getResource(""), "onexit-app/old.txt", "old");
        final Info info = new Info();
        info.setAppID("JD");
        info.setDestRevision(3);
        info.setTimestamp(System.currentTimeMillis());
        info.setEncrypted(false);
        // The file name carries the same timestamp that the info holds.
        info.setFile("id=JD_jm=false_dr=3_sr=-1_ct=" + info.getTimestamp() + ".awf");
        final File awf = Application.getTempResource("update/" + info.getFile());
        final File infoFile = new File(awf.getPath() + ".info");
        awf.getParentFile().mkdirs();
        // The package creates onexit-app/a.txt with the text new and lists old.txt as removed. It
        // is moved rather than copied, so only the pending copy exists.
        Files.move(new TestPackage(dir, info.getFile(), 3).folder("onexit-app").file("onexit-app/a.txt", "new").removed("onexit-app/old.txt").close().toPath(), awf.toPath());
        // The info goes next to the package, under the package name plus .info.
        Files.writeString(infoFile.toPath(), JSonStorage.serializeToJson(info));

        final UpdateManager manager = new UpdateManager(TestPackage.setup("JD"), true);
        manager.runUpdateLoop();

        // Revision 3 is the destination set in the info, so the installation advanced the super
        // revision to it.
        assertEquals(3, manager.getClient().readSuperRevision().getId());
        assertEquals("new", Files.readString(Application.getResource("onexit-app/a.txt").toPath()));
        assertFalse(Application.getResource("onexit-app/old.txt").exists());
        assertFalse(awf.exists());
        assertFalse(infoFile.exists());
    }

    @Test
    void aTextSetBeforeTheBubbleIsMadeIsShownInIt() throws Exception {
        // Skips rather than fails when no display is available, since the wrapper opens a window.
        assumeFalse(GraphicsEnvironment.isHeadless());
        final UpdateOnExitGuiWrapper gui = new UpdateOnExitGuiWrapper(new UpdateManager(TestPackage.setup("JD"), true));
        gui.setText("Installing the update");
        gui.setVisible(true);
        try {
            final AtomicReference<String> shown = new AtomicReference<String>();
            // Reads the window on the Swing event thread, where component state is meant to be
            // read. The text comes back through the AtomicReference.
            SwingUtilities.invokeAndWait(() -> shown.set(text(gui.getWindow())));
            assertEquals("Installing the update", shown.get());
        } finally {
            gui.setVisible(false);
        }
    }

    private static String text(Component c) {
        if (c instanceof JTextComponent) {
            return ((JTextComponent) c).getText();
        }
        // Depth-first search: the first text component found anywhere below c wins. A
        // non-container has no children to search, so the call returns null.
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            final String ret = text(child);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }
}
