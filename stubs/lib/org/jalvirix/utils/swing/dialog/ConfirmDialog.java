// Replacement of the unavailable utility library: message / confirmation dialog.
package org.jalvirix.utils.swing.dialog;

import javax.swing.Icon;

import org.jalvirix.uio.ConfirmDialogInterface;

public class ConfirmDialog extends AbstractDialog<Boolean> implements ConfirmDialogInterface {

    public ConfirmDialog(int flags, String title, String message, Icon icon, String okText, String cancelText) {
        super(flags, title, message, icon, okText, cancelText);
    }

    @Override
    protected Boolean createReturnValue() {
        return isConfirmed();
    }
}
