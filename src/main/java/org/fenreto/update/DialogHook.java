/*
 * Shows confirmation, error, exception and message dialogs for the update process, parenting each
 * GUI dialog to a visible update window when one exists. The error and message helpers route
 * through showConfirmDialog and log a close or cancel instead of passing it on, while
 * showExceptionDialog prints to a text console when the application runs headless. Only
 * showConfirmDialog lets the caller see that the user closed or canceled; failures of the dialog
 * machinery itself are printed and ignored.
 */
package org.fenreto.update;

import java.awt.Window;

import javax.swing.Icon;

import org.jalvirix.console.AbstractConsole;
import org.jalvirix.console.ConsoleDialog;
import org.jalvirix.resources.AWUTheme;
import org.jalvirix.uio.ConfirmDialogInterface;
import org.jalvirix.uio.ExceptionDialogInterface;
import org.jalvirix.uio.UIOManager;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.swing.dialog.ConfirmDialog;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.ExceptionDialog;
import org.fenreto.update.gui.UpdateGui;

public class DialogHook {

    public static void showConfirmDialog(final int flags, String title, String msg, Icon iconByText, String yes, String no) throws DialogClosedException, DialogCanceledException {
        try {

            final ConfirmDialog dialog = new ConfirmDialog(flags, title, msg, iconByText, yes, no) {

                @Override
                protected Window getDesiredRootFrame() {
                    // Scans all open windows and picks the first visible update GUI as owner,
                    // returning null when none is visible.
                    final Window[] windows = Window.getWindows();
                    for (final Window w : windows) {
                        if (w instanceof UpdateGui && w.isVisible()) {
                            return w;
                        }
                    }
                    return null;

                }

            };
            // throwCloseExceptions turns a user close or cancel into the two checked exceptions
            // that the catches below rethrow unchanged.
            UIOManager.I().show(ConfirmDialogInterface.class, dialog).throwCloseExceptions();
        } catch (DialogCanceledException e) {
            throw e;
        } catch (DialogClosedException e) {
            throw e;
        } catch (final Throwable e) {
            System.err.println("Exception During confirmation. continue");
            e.printStackTrace();
        }
    }

    public static void showErrorDialog(int flag, String title, String msg) {
        try {
            showConfirmDialog(flag, title, msg, AWUTheme.I().getIcon(Dialog.ICON_ERROR, 32), null, null);
        } catch (DialogClosedException e2) {
            LoggerFactory.getDefaultLogger().log(e2);
        } catch (DialogCanceledException e2) {
            LoggerFactory.getDefaultLogger().log(e2);
        }
    }

    public static void showExceptionDialog(int flags, String title, String message, final Throwable e) {
        if (Application.isHeadless()) {
         final AbstractConsole console = AbstractConsole.newInstance();
            // When no console can be obtained, nothing is shown and the exception goes unreported
            // here.
            if (console != null) {
                // Holding the shared console lock keeps this whole block of output and the wait
                // together, without other code that takes the same lock writing in between.
                synchronized (AbstractConsole.LOCK) {
                    final ConsoleDialog cd = new ConsoleDialog(console, "Exception Occured");
                    cd.start();
                    try {

                        cd.println(title);
                        cd.printLines(message);
                        cd.println("Stacktrace:");
                        cd.printLines(Exceptions.getStackTrace(e));

                        cd.waitToContinue();
                    } finally {
                        // Ending the console dialog in finally releases it even if printing or
                        // waiting throws.
                        cd.end();
                    }
                }
            }
        } else {

            ExceptionDialog dialog = new ExceptionDialog(flags, title, message, e, null, null) {

                @Override
                protected Window getDesiredRootFrame() {
                    final Window[] windows = Window.getWindows();
                    for (final Window w : windows) {
                        if (w instanceof UpdateGui && w.isVisible()) {
                            return w;
                        }
                    }
                    return null;

                }

            };
            try {
                UIOManager.I().show(ExceptionDialogInterface.class, dialog);
                // Close and cancel are only logged, so unlike showConfirmDialog this method never
                // reports them to its caller.
                dialog.throwCloseExceptions();
            } catch (DialogClosedException e2) {
                LoggerFactory.getDefaultLogger().log(e2);
            } catch (DialogCanceledException e2) {
                LoggerFactory.getDefaultLogger().log(e2);
            }

        }

    }

    public static void showMessageDialog(String message) {
        try {
            showConfirmDialog(20, _AWU.T.DIALOG_MESSAGE_TITLE(), message, Dialog.getIconByText(message), null, null);
        } catch (DialogClosedException e) {
            LoggerFactory.getDefaultLogger().log(e);
        } catch (DialogCanceledException e) {
            LoggerFactory.getDefaultLogger().log(e);
        }

    }

}
