// Replacement of the unavailable utility library: remembers a window's last screen position.
package org.jalvirix.utils.swing.locator;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.utils.Application;

/**
 * Positions are kept under the id in root/cfg/org.jalvirix.utils.swing.locator.RememberAbsoluteLocator.properties
 * (id.x, id.y). Without a stored position that lies on a screen, the window is centered.
 */
public class RememberAbsoluteLocator implements Locator {

    private static final Object LOCK = new Object();
    private final String        id;

    public RememberAbsoluteLocator(String id) {
        this.id = id;
    }

    private static File getFile() {
        return Application.getResource("cfg/" + RememberAbsoluteLocator.class.getName() + ".properties");
    }

    private static Properties load() {
        final Properties p = new Properties();
        final File file = getFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                LogV3.I().getDefaultLogger().log(e);
            }
        }
        return p;
    }

    @Override
    public Point getLocationOnScreen(Window window) {
        Dimension size = window.getSize();
        if (size.width <= 0 || size.height <= 0) {
            size = window.getPreferredSize();
        }
        synchronized (LOCK) {
            final Properties p = load();
            try {
                final Point stored = new Point(Integer.parseInt(p.getProperty(id + ".x")), Integer.parseInt(p.getProperty(id + ".y")));
                for (final GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                    if (gd.getDefaultConfiguration().getBounds().intersects(new Rectangle(stored, size))) {
                        return stored;
                    }
                }
            } catch (NumberFormatException e) {
                // nothing stored yet
            }
        }
        final Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return new Point(screen.x + (screen.width - size.width) / 2, screen.y + (screen.height - size.height) / 2);
    }

    @Override
    public void onClose(Window window, WindowEvent event) {
        final Point location = window.isShowing() ? window.getLocationOnScreen() : window.getLocation();
        synchronized (LOCK) {
            final Properties p = load();
            p.setProperty(id + ".x", String.valueOf(location.x));
            p.setProperty(id + ".y", String.valueOf(location.y));
            final File file = getFile();
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                p.store(out, null);
            } catch (IOException e) {
                LogV3.I().getDefaultLogger().log(e);
            }
        }
    }

    @Override
    public String toString() {
        return "RememberAbsoluteLocator(" + id + ")";
    }
}
