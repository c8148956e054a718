// Replacement of the unavailable utility library: base of the modal dialogs.
package org.jalvirix.utils.swing.dialog;

import java.awt.Dimension;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jalvirix.console.AbstractConsole;
import org.jalvirix.console.ConsoleDialog;
import org.jalvirix.utils.Application;

/**
 * displayDialog() shows the dialog modally (on the event thread) and keeps the answer: OK, cancel
 * or closed; throwCloseExceptions() then turns cancel and close into exceptions. Without a screen
 * the dialog is printed on the console instead: a dialog with a cancel button (a question) then
 * counts as closed, one without (a message) as confirmed.
 */
public abstract class AbstractDialog<T> {

    private static enum Answer {
        OK,
        CANCEL,
        CLOSED
    }

    private static volatile Window defaultRoot;
    private String                 title;
    protected final String         message;
    protected final Icon           icon;
    protected final String         okText;
    protected final String         cancelText;
    private volatile Answer        answer;

    /**
     * @param flags
     *            style bits of the caller; this replacement shows every dialog the same way
     * @param okText
     *            null for "OK"
     * @param cancelText
     *            null for no cancel button
     */
    public AbstractDialog(int flags, String title, String message, Icon icon, String okText, String cancelText) {
        this.title = title;
        this.message = message;
        this.icon = icon;
        this.okText = okText;
        this.cancelText = cancelText;
    }

    public static Window getDefaultRoot() {
        return defaultRoot;
    }

    public static void setDefaultRoot(Window root) {
        defaultRoot = root;
    }

    /**
     * The owner of the dialog; null centers it on the screen.
     */
    protected Window getDesiredRootFrame() {
        return getDefaultRoot();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Extra content below the message, null for none.
     */
    protected JComponent layoutDialogContent() {
        return null;
    }

    /**
     * Extra text printed on the console below the message, null for none.
     */
    protected String getConsoleDetails() {
        return null;
    }

    /**
     * The answer of the dialog, read after it was shown.
     */
    protected abstract T createReturnValue();

    protected boolean isConfirmed() {
        return answer == Answer.OK;
    }

    public void displayDialog() {
        if (Application.isHeadless()) {
            final AbstractConsole console = AbstractConsole.newInstance();
            if (console != null) {
                synchronized (AbstractConsole.LOCK) {
                    final ConsoleDialog cd = new ConsoleDialog(console, title);
                    cd.start();
                    try {
                        cd.printLines(message);
                        if (getConsoleDetails() != null) {
                            cd.printLines(getConsoleDetails());
                        }
                    } finally {
                        cd.end();
                    }
                }
            }
            answer = cancelText == null ? Answer.OK : Answer.CLOSED;
        } else if (SwingUtilities.isEventDispatchThread()) {
            showModal();
        } else {
            try {
                SwingUtilities.invokeAndWait(this::showModal);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                answer = Answer.CLOSED;
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new RuntimeException(e.getCause());
            }
        }
    }

    private void showModal() {
        final JTextArea text = new JTextArea(message == null ? "" : message);
        text.setEditable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(UIManager.getFont("Label.font"));
        text.setSize(new Dimension(420, Short.MAX_VALUE));
        text.setPreferredSize(new Dimension(420, text.getPreferredSize().height));
        final JComponent content = layoutDialogContent();
        final Object[] options = cancelText == null ? new Object[] { okText == null ? UIManager.getString("OptionPane.okButtonText") : okText } : new Object[] { okText == null ? UIManager.getString("OptionPane.okButtonText") : okText, cancelText };
        final JOptionPane pane = new JOptionPane(content == null ? text : new Object[] { text, content }, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, icon, options, options[0]);
        final JDialog dialog = pane.createDialog(getDesiredRootFrame(), title);
        dialog.setResizable(true);
        dialog.setVisible(true);
        final Object value = pane.getValue();
        dialog.dispose();
        answer = value == options[0] ? Answer.OK : options.length > 1 && value == options[1] ? Answer.CANCEL : Answer.CLOSED;
    }

    public void throwCloseExceptions() throws DialogClosedException, DialogCanceledException {
        if (answer == Answer.CLOSED) {
            throw new DialogClosedException("Dialog closed: " + title);
        }
        if (answer == Answer.CANCEL) {
            throw new DialogCanceledException("Dialog canceled: " + title);
        }
    }
}
