/*
 * Checked exception that carries a message, a cause or both; the two-argument constructor takes
 * the cause first.
 */
package org.fenreto.update;

public class SelfUpdateException extends Exception {

    public SelfUpdateException(String message) {
        super(message);
    }

    public SelfUpdateException(Throwable cause) {
        super(cause);
    }

    public SelfUpdateException(Throwable cause, String message) {
        super(message, cause);
    }
}
