// Replacement of the unavailable utility library: runs a piece of work on the Swing event thread.
package org.jalvirix.utils.swing;

import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.jalvirix.loggingv3.LogV3;

/**
 * The work starts when the object is created: at once on the event thread, else queued there.
 * getReturnValue() waits until it has run (and rethrows what it threw).
 */
public abstract class EDTRunner {

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile Throwable   exception;

    public EDTRunner() {
        if (SwingUtilities.isEventDispatchThread()) {
            run();
        } else {
            SwingUtilities.invokeLater(this::run);
        }
    }

    private void run() {
        try {
            runInEDT();
        } catch (Throwable e) {
            exception = e;
            LogV3.I().getDefaultLogger().log(e);
        } finally {
            done.countDown();
        }
    }

    protected abstract void runInEDT();

    /**
     * @return null once the work is done; returns early if the waiting thread is interrupted
     */
    public Object getReturnValue() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        final Throwable e = exception;
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else if (e instanceof Error) {
            throw (Error) e;
        }
        return null;
    }
}
