// Replacement of the unavailable utility library: runs a job that an interrupt of the caller must not break off.
package org.jalvirix.utils;

import org.jalvirix.exceptions.WTFException;

/**
 * startAndWait() runs run() in a helper thread and waits for it without giving in to interrupts; an interrupt that
 * arrives meanwhile is set again on the caller's thread afterwards.
 */
public abstract class NonInterruptibleRunnable<T, E extends Throwable> {
    public abstract T run() throws E, InterruptedException;

    @SuppressWarnings("unchecked")
    public T startAndWait() throws E {
        final Object[] result = new Object[1];
        final Throwable[] error = new Throwable[1];
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = NonInterruptibleRunnable.this.run();
                } catch (final Throwable e) {
                    error[0] = e;
                }
            }
        }, "NonInterruptible:" + Thread.currentThread().getName());
        thread.start();
        boolean interrupted = false;
        while (true) {
            try {
                thread.join();
                break;
            } catch (final InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        final Throwable e = error[0];
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else if (e instanceof Error) {
            throw (Error) e;
        } else if (e instanceof InterruptedException) {
            // nobody interrupts the helper thread
            throw new WTFException(e);
        } else if (e != null) {
            throw (E) e;
        }
        return (T) result[0];
    }
}
