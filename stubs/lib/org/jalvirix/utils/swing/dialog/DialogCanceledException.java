// Replacement of the unavailable utility library: the user pressed cancel.
package org.jalvirix.utils.swing.dialog;

public class DialogCanceledException extends Exception {

    public DialogCanceledException(String message) {
        super(message);
    }
}
