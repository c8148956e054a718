/*
 * Pads a wrapped icon with an equal margin on all four sides. The reported size grows by twice the
 * border, e.g. a 24 px icon with border 3 reports 30. Painting shifts the origin before delegating
 * and restores it in finally.
 */
package org.fenreto.update.gui.bubble;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class BorderIcon implements Icon {
    private Icon delegate;
    private int  border;

    public BorderIcon(int borderWidth, Icon icon) {
        this.delegate = icon;
        this.border = borderWidth;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.translate(border, border);
        try {
            delegate.paintIcon(c, g, x, y);
        } finally {
            g.translate(-border, -border);
        }

    }

    public int getIconWidth() {
        return delegate.getIconWidth() + 2 * border;
    }

    public int getIconHeight() {
        return delegate.getIconHeight() + 2 * border;
    }

}
