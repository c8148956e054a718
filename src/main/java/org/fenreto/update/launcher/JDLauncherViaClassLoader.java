package org.fenreto.update.launcher;

import org.jalvirix.utils.JarHandlerWorkaround;
import org.jalvirix.utils.net.httpconnection.SSLSocketStreamOptionsModifier;

/**
 * This launcher runs the SecondLevelLauncher in the same jvm.
 */
public class JDLauncherViaClassLoader {

    public static Runnable END_OF_MAIN_HANDLER = null;

    private static SSLSocketStreamOptionsModifier modifier = null;

    /**
     * @param args
     *            the command line arguments
     */
    public static void main(final String[] args) {
        JarHandlerWorkaround.init();
        SecondLevelLauncher.runMain(args);

        if (END_OF_MAIN_HANDLER != null) {
            END_OF_MAIN_HANDLER.run();
        }
    }

}
