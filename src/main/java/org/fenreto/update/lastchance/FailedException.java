/*
 * Checked exception that wraps the cause of one failed download attempt.
 */
package org.fenreto.update.lastchance;

public class FailedException extends Exception {
    public FailedException(Throwable e) {
        super(e);
    }
}
