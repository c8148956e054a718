package org.fenreto.update;

import java.awt.Window;

import javax.swing.ImageIcon;

import org.fenreto.update.gui.PollCallback;

/**
 * What the update loop shows: a window, a tray bubble or console lines.
 */
public interface UIInterface {

    void setIcon(ImageIcon icon);

    void setText(String text);

    void setProgress(double percent);

    /**
     * Everything is done: the progress is full and cancel becomes close.
     */
    void onHead();

    /**
     * Runs the callback about once a second until stopPoll.
     */
    void startPoll(PollCallback pollCallback);

    void stopPoll();

    void setCancelText(String text);

    boolean isVisible();

    void setVisible(boolean visible);

    void toFront();

    void setExtendedState(int state);

    Window getWindow();

    void setAlwaysOnTop(boolean onTop);
}
