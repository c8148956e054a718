// Replacement of the unavailable utility library: message dialog with the details of an exception.
package org.jalvirix.utils.swing.dialog;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jalvirix.resources.AWUTheme;
import org.jalvirix.uio.ExceptionDialogInterface;
import org.jalvirix.utils.Exceptions;

public class ExceptionDialog extends AbstractDialog<Boolean> implements ExceptionDialogInterface {

    private final Throwable exception;

    public ExceptionDialog(int flags, String title, String message, Throwable exception, String okText, String cancelText) {
        super(flags, title, message, AWUTheme.I().getIcon(Dialog.ICON_ERROR, 32), okText, cancelText);
        this.exception = exception;
    }

    @Override
    protected JComponent layoutDialogContent() {
        if (exception == null) {
            return null;
        }
        final JTextArea trace = new JTextArea(Exceptions.getStackTrace(exception));
        trace.setEditable(false);
        trace.setFont(new Font(Font.MONOSPACED, Font.PLAIN, trace.getFont().getSize()));
        trace.setCaretPosition(0);
        final JScrollPane scroll = new JScrollPane(trace);
        scroll.setPreferredSize(new Dimension(420, 160));
        return scroll;
    }

    @Override
    protected String getConsoleDetails() {
        return exception == null ? null : Exceptions.getStackTrace(exception);
    }

    @Override
    protected Boolean createReturnValue() {
        return isConfirmed();
    }
}
