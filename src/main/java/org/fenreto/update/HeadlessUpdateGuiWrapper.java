/*
 * Console counterpart of the update window, used when no GUI is available: text and progress go to
 * standard output, window operations do nothing, and getWindow throws. Polling runs a daemon
 * thread that calls the callback about once a second until stopPoll or a later startPoll replaces
 * it.
 */
package org.fenreto.update;

import java.awt.Window;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;

import org.fenreto.update.gui.PollCallback;

public class HeadlessUpdateGuiWrapper implements UIInterface {

    /**
     * Holds the one poller allowed to run; a thread keeps looping only while this still points at
     * it.
     */
    private final AtomicReference<Thread> currentPollerThread = new AtomicReference<Thread>(null);
    private final NumberFormat            df                  = NumberFormat.getInstance();

    public UpdateManager getUpdateManager() {
        return updateManager;
    }

    private final UpdateManager updateManager;

    public HeadlessUpdateGuiWrapper(UpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    @Override
    public void setIcon(ImageIcon icon) {
    }

    @Override
    public void setText(final String text) {
        System.out.println("Update Message: " + text);
    }

    @Override
    public void setProgress(double d) {
        // Prints the value as given with a percent sign, formatted for the default locale, so 42.5
        // prints as 42.5% where a dot separates decimals.
        System.out.println("Update Progress: " + df.format(d) + "%");
    }

    @Override
    public void onHead() {
        System.out.println("FenreTo is Up2Date");
    }

    @Override
    public synchronized void startPoll(final PollCallback pollCallback) {
        stopPoll();
        final Thread poller = new Thread("Update Poller") {
            @Override
            public void run() {
                try {
                    while (currentPollerThread.get() == this) {
                        try {
                            pollCallback.run();
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                } finally {
                    // compareAndSet clears the reference only if it still names this thread, so a
                    // poller that exits late cannot wipe out a newer one.
                    currentPollerThread.compareAndSet(this, null);
                }
            }
        };
        poller.setDaemon(true);
        // Publishing the thread before start makes the loop condition true on its first check.
        currentPollerThread.set(poller);
        poller.start();
    }

    @Override
    public synchronized void stopPoll() {
        final Thread poller = currentPollerThread.getAndSet(null);
        if (poller != null) {
            poller.interrupt();
        }
    }

    @Override
    public void setCancelText(String string) {
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void setVisible(boolean b) {
    }

    @Override
    public void toFront() {
    }

    @Override
    public void setExtendedState(int state) {
    }

    @Override
    public Window getWindow() {
        throw new IllegalStateException("Cannot access window in headless mode");
    }

    @Override
    public void setAlwaysOnTop(boolean onTop) {
    }
}
