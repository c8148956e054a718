// Replacement of the unavailable utility library: shows dialogs (on the console when headless).
package org.jalvirix.uio;

import org.jalvirix.utils.swing.dialog.AbstractDialog;

public class UIOManager {

    private static final UIOManager INSTANCE = new UIOManager();

    public static UIOManager I() {
        return INSTANCE;
    }

    private UIOManager() {
    }

    /**
     * Shows the dialog and waits for the user; the returned view of it tells the answer.
     */
    public <T> T show(Class<T> answerInterface, T dialog) {
        ((AbstractDialog<?>) dialog).displayDialog();
        return answerInterface.cast(dialog);
    }
}
