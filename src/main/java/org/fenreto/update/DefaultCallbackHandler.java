package org.fenreto.update;

import javax.swing.ImageIcon;

import org.jalvirix.utils.swing.locator.Locator;
import org.fenreto.updatev2.UpdateCallbackInterface;

/**
 * The handler used when no application handles the updater: it leaves everything to the defaults.
 */
public class DefaultCallbackHandler implements UpdateCallbackInterface {

    @Override
    public void updateGuiIcon(ImageIcon icon) {
    }

    @Override
    public void updateGuiText(String text) {
    }

    @Override
    public void updateGuiProgress(double progress) {
    }

    @Override
    public boolean handleException(Exception e) {
        return false;
    }

    @Override
    public Locator getGuiLocator() {
        return null;
    }
}
