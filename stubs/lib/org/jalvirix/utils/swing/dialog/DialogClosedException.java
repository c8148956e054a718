// Replacement of the unavailable utility library: the user closed the dialog window.
package org.jalvirix.utils.swing.dialog;

public class DialogClosedException extends Exception {

    public DialogClosedException(String message) {
        super(message);
    }
}
