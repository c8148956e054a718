// Replacement of the unavailable utility library: NonInterruptibleRunnable without a result.
package org.jalvirix.utils;

public abstract class NonInterruptibleRunnableException<E extends Throwable> {
    protected abstract void execute() throws E, InterruptedException;

    public void startAndWait() throws E {
        new NonInterruptibleRunnable<Void, E>() {
            @Override
            public Void run() throws E, InterruptedException {
                execute();
                return null;
            }
        }.startAndWait();
    }
}
