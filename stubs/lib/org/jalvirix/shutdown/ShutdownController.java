// Replacement of the unavailable utility library: ends the process on request.
package org.jalvirix.shutdown;

import org.jalvirix.loggingv3.LogV3;

public class ShutdownController {
    private static final ShutdownController INSTANCE = new ShutdownController();
    private ShutdownRequest                 accepted;

    public static ShutdownController getInstance() {
        return INSTANCE;
    }

    /**
     * Accepts the request and ends the JVM (exit code 0, its shutdown hooks run) from a thread of its own, so that
     * this call still returns. Nothing vetoes here: the result is true, also when an earlier request is already ending
     * the JVM.
     */
    public synchronized boolean requestShutdown(final ShutdownRequest request) {
        if (accepted != null) {
            LogV3.defaultLogger().info("Shutdown already requested by " + accepted + "; also " + request);
            return true;
        }
        accepted = request;
        LogV3.defaultLogger().info("Shutdown requested: " + request);
        final Thread exit = new Thread("ShutdownController") {
            @Override
            public void run() {
                System.exit(0);
            }
        };
        exit.start();
        return true;
    }
}
