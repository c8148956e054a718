/*
 * Last-chance hook that copies a jar from libs into a fresh numbered file under tmp and adds that
 * copy to the class path of the loader that loaded DefaultCallbackHandler. It then shows the
 * update window and runs a blocking update check on the launcher's shared update manager. Any
 * failure is printed and rethrown wrapped in LastChanceFailedException.
 */
package org.fenreto.update.lastchance.lastchances;

import java.io.File;

import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.IO;
import org.fenreto.update.DefaultCallbackHandler;
import org.fenreto.update.launcher.SecondLevelLauncher;

public class UpdaterBug12February2015 implements LastChanceInterface {

    @Override
    public void runInternal(Object... parameters) throws LastChanceFailedException {
        try {
            {
                System.out.println("Last Chance Called #3");

                System.out.println("Load Jar");

                final File lib = Application.getResource("libs/JDGUI.jar");
                // Probes copy names from 1 upward until one is free: if the _1 and _2 copies
                // already exist, i ends at 3.
                int i = 1;
                File newLib = Application.getResource("tmp/jdgui_" + i + ".copy.jar");
                while (newLib.exists()) {
                    i++;
                    newLib = Application.getResource("tmp/jdgui_" + i + ".copy.jar");
                }

                newLib.getParentFile().mkdirs();
                // The copy is removed when the JVM exits normally, which frees its number for
                // later runs.
                newLib.deleteOnExit();
                IO.copyFile(lib, newLib);

                Application.addUrlToClassPath(newLib.toURI().toURL(), DefaultCallbackHandler.class.getClassLoader());
                SecondLevelLauncher.UPDATE_MANAGER.setGuiVisible(true, true);
                SecondLevelLauncher.UPDATE_MANAGER.runUpdateCheck(false);
                SecondLevelLauncher.UPDATE_MANAGER.waitForUpdate();

            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new LastChanceFailedException(e);
        }
    }

}
