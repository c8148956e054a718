// Replacement of the unavailable utility library: computes a value on the Swing event thread.
package org.jalvirix.utils.swing;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * getReturnValue() runs edtRun() on the event thread (once) and hands back its result.
 */
public abstract class EDTHelper<T> {

    private volatile boolean done = false;
    private volatile T       value;

    public abstract T edtRun();

    private synchronized void runOnce() {
        if (!done) {
            try {
                value = edtRun();
            } finally {
                done = true;
            }
        }
    }

    /**
     * @return the result of edtRun(), or null if the waiting thread is interrupted first
     */
    public T getReturnValue() {
        if (!done) {
            if (SwingUtilities.isEventDispatchThread()) {
                runOnce();
            } else {
                try {
                    SwingUtilities.invokeAndWait(this::runOnce);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    } else if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw new RuntimeException(e.getCause());
                }
            }
        }
        return value;
    }
}
