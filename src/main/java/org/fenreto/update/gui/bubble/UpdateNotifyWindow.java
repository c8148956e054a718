/*
 * Notify window anchored to the bottom-right of the default screen. When it is shown,
 * updateLocation repacks if the size changed. It then passes the superclass a start point just
 * below the usable area and a target 10 px in from the right and bottom. Hiding targets the bottom
 * screen edge instead. The preferred size only ever grows, because the max fields ratchet upward,
 * so shorter text never shrinks the window. Text and progress changes run on the EDT and lay the
 * window out again.
 */
package org.fenreto.update.gui.bubble;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.TrayIcon;

import javax.swing.ImageIcon;

import org.jalvirix.utils.swing.EDTRunner;

public class UpdateNotifyWindow extends AbstractNotifyWindow<UpdateNotifyContentPanel> {

    public UpdateNotifyWindow() {

        super(org.fenreto.update.locale.T.T.installonexitframe_title(), new UpdateNotifyContentPanel());

    }

    public void setVisible(boolean b) {
        if (b) {
            updateLocation();
        } else {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Rectangle bounds = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            if (lastPref == null) {
                // A window hidden before it was ever shown has no size yet, so its current
                // preferred size is used.
                lastPref = getPreferredSize();
            }

            setPreferedLocation((bounds.x + bounds.width) - lastPref.width - 10, bounds.y + bounds.height);
        }

        super.setVisible(b);
    }

    private Dimension lastPref;
    private int       maxWidth  = 260;
    private int       maxHeight = 65;

    protected void updateLocation() {

        Dimension pref = getPreferredSize();
        if (pref.equals(lastPref) == false) {
            pack();
        }

        this.lastPref = pref;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle bounds = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
        // Example: a 1920x1080 screen with a 40 px bottom inset and a 260x65 window gives a usable
        // height of 1040, a target of (1650, 965), and a start y of 1040 + 40 = 1080.
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(ge.getDefaultScreenDevice().getDefaultConfiguration());
        bounds.x += insets.left;
        bounds.y += insets.top;
        bounds.width -= insets.left + insets.right;
        bounds.height -= insets.top + insets.bottom;

        setStartLocation(new Point((bounds.x + bounds.width) - lastPref.width - 10, (bounds.y + bounds.height) + insets.bottom));
        setPreferedLocation((bounds.x + bounds.width) - lastPref.width - 10, (bounds.y + bounds.height) - lastPref.height - 10);

    }

    @Override
    public Dimension getPreferredSize() {
        Dimension ret = super.getPreferredSize();
        // Whichever size is larger wins, and it is kept as the new minimum for later calls.
        ret.width = Math.max(ret.width, maxWidth);
        ret.height = Math.max(ret.height, maxHeight);
        maxWidth = Math.max(maxWidth, ret.width);
        maxHeight = Math.max(maxHeight, ret.height);
        return ret;
    }

    public void setCancelText(String cancelText) {

    }

    public void setIcon(ImageIcon icon) {

    }

    private TrayIcon trayIcon;

    public void setText(final String text) {

        new EDTRunner() {

            @Override
            protected void runInEDT() {
                getContentComponent().setText(text);
                updateLocation();
                if (trayIcon != null) {
                    trayIcon.setToolTip(text);
                }
            }
        };

    }

    public void setProgress(final double d) {
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                getContentComponent().setProgress(d);
                updateLocation();
            }
        };

    }

}
