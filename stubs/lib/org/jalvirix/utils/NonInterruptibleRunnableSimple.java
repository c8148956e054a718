// Replacement of the unavailable utility library: NonInterruptibleRunnable without a result or checked exception.
package org.jalvirix.utils;

public abstract class NonInterruptibleRunnableSimple {
    protected abstract void execute() throws InterruptedException;

    public void startAndWait() {
        new NonInterruptibleRunnable<Void, RuntimeException>() {
            @Override
            public Void run() throws InterruptedException {
                execute();
                return null;
            }
        }.startAndWait();
    }
}
