/*
 * Runnable that runs an UpdateManager's update loop once and sends any Exception to the manager's
 * handler. It falls back to the default exception handler when that handler returns false.
 */
package org.fenreto.update;

public class PendingUpdate implements Runnable {

    private UpdateManager updateManager;
    private boolean       manually;
    private boolean       jarDiffEnabled;

    public PendingUpdate(UpdateManager updateManager, boolean manually, boolean jarDiffEnabled) {
        this.updateManager = updateManager;
        this.manually = manually;
        this.jarDiffEnabled = jarDiffEnabled;
    }

    @Override
    public void run() {

        try {
            updateManager.runUpdateLoop();
        } catch (Exception e) {

            if (!updateManager.getHandler().handleException(e)) {
                updateManager.runDefaultExceptionHandler(e);
            }

        }

    }
}
