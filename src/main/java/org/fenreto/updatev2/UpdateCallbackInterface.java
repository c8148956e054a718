package org.fenreto.updatev2;

import javax.swing.ImageIcon;

import org.jalvirix.utils.swing.locator.Locator;

/**
 * The handler of the update manager: told what the update window shows, asked first when the
 * update loop fails, and asked where the window goes.
 */
public interface UpdateCallbackInterface {

    void updateGuiIcon(ImageIcon icon);

    void updateGuiText(String text);

    void updateGuiProgress(double progress);

    /**
     * @return true if the exception has been handled, false to run the default handler
     */
    boolean handleException(Exception e);

    /**
     * @return the locator for the update window, or null for the default
     */
    Locator getGuiLocator();
}
