/*
 * Checked exception carrying an optional message and no further state.
 */
package org.fenreto.update.launcher;

public class SelfTextException extends Exception {
    public SelfTextException() {
    }

    public SelfTextException(String string) {
        super(string);
    }
}
