// Replacement of the unavailable utility library: small Swing helpers.
package org.jalvirix.utils.swing;

import javax.swing.JComponent;

public class SwingUtils {

    public static void setOpaque(JComponent component, boolean opaque) {
        component.setOpaque(opaque);
    }
}
