// Replacement of the unavailable utility library: the answer of a confirm dialog.
package org.jalvirix.uio;

import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;

public interface ConfirmDialogInterface {

    /**
     * Returns normally when the user confirmed.
     */
    void throwCloseExceptions() throws DialogClosedException, DialogCanceledException;
}
