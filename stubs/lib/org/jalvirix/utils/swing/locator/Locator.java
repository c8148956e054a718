// Replacement of the unavailable utility library: where a window goes on screen.
package org.jalvirix.utils.swing.locator;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowEvent;

public interface Locator {

    Point getLocationOnScreen(Window window);

    /**
     * @param event
     *            may be null
     */
    void onClose(Window window, WindowEvent event);
}
