/*
 * Checked exception that LastChanceUtils raises when a last-chance class cannot be loaded, created
 * or run.
 */
package org.jalvirix.updatesys.client.lastchance;

public class LastChanceFailedException extends Exception {

    public LastChanceFailedException(String message) {
        super(message);
    }

    public LastChanceFailedException(Throwable cause) {
        super(cause);
    }
}
