// Replacement of the unavailable utility library: icon theme; the icons are blank placeholders.
package org.jalvirix.resources;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class AWUTheme {

    private static final AWUTheme    INSTANCE = new AWUTheme();
    private final Map<String, Icon>  cache    = new HashMap<String, Icon>();

    public static AWUTheme I() {
        return INSTANCE;
    }

    private AWUTheme() {
    }

    /**
     * @return a transparent size x size icon for the key
     */
    public synchronized Icon getIcon(String key, int size) {
        return cache.computeIfAbsent(key + "_" + size, k -> new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), key));
    }
}
