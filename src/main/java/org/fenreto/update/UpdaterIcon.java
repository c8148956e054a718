package org.fenreto.update;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The updater's icons. The images are not part of the sources: each is a blank (transparent)
 * placeholder of the asked size.
 */
public enum UpdaterIcon {
    updatericon,
    updaterIcon100,
    update;

    public Image image(int size) {
        return new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    }

    public Icon get(int size) {
        return new ImageIcon(image(size));
    }
}
