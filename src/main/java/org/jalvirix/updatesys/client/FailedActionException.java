/*
 * Checked exception for a failed update action that keeps the UpdateClient it happened in, with a
 * wrap helper that avoids nesting one FailedActionException inside another.
 */
package org.jalvirix.updatesys.client;

public class FailedActionException extends Exception {
    private static final long serialVersionUID = 1L;
    protected final UpdateClient updateClient;

    public UpdateClient getUpdateClient() {
        return updateClient;
    }

    public FailedActionException(UpdateClient updateClient, Throwable e) {
        super(e);
        this.updateClient = updateClient;
    }

    public FailedActionException(UpdateClient updateClient, final String string) {
        super(string);
        this.updateClient = updateClient;
    }

    /**
     * An existing FailedActionException is returned unchanged, and its original client is kept
     * instead of the one passed in. Any other throwable becomes the cause of a new instance.
     */
    public static FailedActionException wrap(UpdateClient updateClient, Throwable e) {
        if (e instanceof FailedActionException) {
            return (FailedActionException) e;
        }
        return new FailedActionException(updateClient, e);
    }

}
