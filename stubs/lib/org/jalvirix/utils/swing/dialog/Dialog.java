// Replacement of the unavailable utility library: entry point for showing dialogs.
package org.jalvirix.utils.swing.dialog;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.resources.AWUTheme;

public class Dialog {

    /** AWUTheme key of the error icon */
    public static final String  ICON_ERROR = "dialog/error";
    private static final String ICON_INFO  = "dialog/info";
    private static final Dialog INSTANCE   = new Dialog();
    private boolean             lafDone    = false;

    public static Dialog getInstance() {
        return INSTANCE;
    }

    private Dialog() {
    }

    /**
     * Installs the platform look and feel, once.
     */
    public synchronized void initLaf() {
        if (lafDone) {
            return;
        }
        lafDone = true;
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            LogV3.I().getDefaultLogger().log(e);
        }
    }

    /**
     * Shows the dialog modally and returns its answer.
     */
    public <T> T showDialog(AbstractDialog<T> dialog) throws DialogClosedException, DialogCanceledException {
        dialog.displayDialog();
        dialog.throwCloseExceptions();
        return dialog.createReturnValue();
    }

    /**
     * Shows the message and the exception's details; closing it is no error.
     */
    public void showExceptionDialog(String title, String message, Throwable exception) {
        new ExceptionDialog(0, title, message, exception, null, null).displayDialog();
    }

    /**
     * The error icon for texts that tell of an error or failure, else the info icon.
     */
    public static Icon getIconByText(String text) {
        final String lc = text == null ? "" : text.toLowerCase(Locale.ENGLISH);
        final boolean error = lc.contains("error") || lc.contains("fail") || lc.contains("exception") || lc.contains("could not");
        return AWUTheme.I().getIcon(error ? ICON_ERROR : ICON_INFO, 32);
    }
}
