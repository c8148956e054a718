/*
 * Shows the updater's progress window: a content panel above one right-aligned button, placed by a
 * locator whose position is saved again when the window closes or is hidden. The button carries
 * the close action, and closing the frame runs that same action, so both lead to one cancel
 * handler. Text and label changes go to the event dispatch thread. Progress changes are animated
 * by a Swing timer that moves the bar toward the target in twenty steps.
 */
package org.fenreto.update.gui;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.swing.ExtJFrame;
import org.jalvirix.swing.action.BasicAction;
import org.jalvirix.utils.swing.EDTRunner;
import org.jalvirix.utils.swing.locator.Locator;
import org.jalvirix.utils.swing.locator.RememberAbsoluteLocator;
import org.fenreto.update.UpdateManager;

public class UpdateGui extends ExtJFrame implements WindowListener {

    private UpdFrameSettings updFrameSettings = JsonConfig.create(UpdFrameSettings.class);

    /**
     * Comes from the handler when it offers one, otherwise from createLocator, which remembers
     * positions under a fixed key.
     */
    private Locator          locator;

    private GuiCorePanelImpl core;

    private JButton          button;

    /* Action to be called when canceling happens */
    private BasicAction      closeAction;
    private UpdateManager    manager;

    public UpdateGui(final UpdateManager manager, BasicAction closeAction) {
        super(org.fenreto.update.locale.T.T.installframe_frametitle());
        addWindowListener(this);

        // The frame is not disposed on close; windowClosing runs the button action instead, so the
        // title-bar close behaves like pressing the button.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.manager = manager;
        setMinimumSize(new Dimension(100, 60));
        locator = manager.getHandler().getGuiLocator();

        if (locator == null) {

            locator = createLocator();

        }

        manager.getLogger().info("Locator: " + locator);
        manager.getLogger().info(locator.getLocationOnScreen(this) + "");
        setLocation(locator.getLocationOnScreen(this));

        // Assigns core, which every setter uses afterwards.
        layoutContents(core = new GuiCorePanelImpl());

        this.closeAction = closeAction;

        final List<Image> imageList = new ArrayList<Image>();
        imageList.add(org.fenreto.update.UpdaterIcon.updatericon.image(64));
        imageList.add(org.fenreto.update.UpdaterIcon.updatericon.image(48));
        imageList.add(org.fenreto.update.UpdaterIcon.updatericon.image(32));
        imageList.add(org.fenreto.update.UpdaterIcon.updatericon.image(16));
        // Above the checked runtime version all four sizes are passed so the platform can choose;
        // below it only the first, 64-pixel image is used.
        if (org.jalvirix.utils.Application.getJavaVersion() >= 16000000L) {
            this.setIconImages(imageList);
        } else {
            this.setIconImage(imageList.get(0));
        }
        if (closeAction != null) {
            this.setButtonAction(closeAction);
        }

        this.setResizable(false);

        this.pack();

    }

    public RememberAbsoluteLocator createLocator() {
        return new RememberAbsoluteLocator("UpdaterFrame");
    }

    private void layoutContents(final GuiCorePanelImpl core) {
        // Insets of 5, one column fixed at exactly 500 pixels, and two rows: the panel row grows
        // and fills, the button row keeps its own size.
        this.setLayout(new MigLayout("ins 5,wrap 1", "[500!]", "[grow,fill][]"));

        this.add(core, "growx,pushx");
        this.add(button = new JButton(), "alignx right,height 24!");

    }

    @Override
    public void windowActivated(final WindowEvent e) {
    }

    @Override
    public void windowClosed(final WindowEvent e) {
    }

    @Override
    public void windowClosing(final WindowEvent e) {
        locator.onClose(this, e);
        // A handler's locator may not remember positions, so the position is also saved through a
        // fresh remembering locator under the createLocator key.
        if (!(locator instanceof RememberAbsoluteLocator)) {
            createLocator().onClose(this, e);
        }
        if (button.getAction() != null) {
            // Runs with a null event, so the action must not depend on it.
            button.getAction().actionPerformed(null);
        }
    }

    @Override
    public void windowDeactivated(final WindowEvent e) {
    }

    @Override
    public void windowDeiconified(final WindowEvent e) {
    }

    @Override
    public void windowIconified(final WindowEvent e) {

    }

    @Override
    public void windowOpened(final WindowEvent e) {

    }

    @Override
    public void dispose() {
        super.dispose();

    }

    @Override
    public void setVisible(boolean visible) {
        // Repeated calls with the current state return early, so the position is neither
        // recomputed nor saved twice.
        if (visible == isVisible()) {
            return;
        }
        if (visible) {
            // The handler's locator is read again on every show; when it returns null, the
            // previous locator is kept.
            Locator l = manager.getHandler().getGuiLocator();
            if (l != null) {
                this.locator = l;
            }

            setLocation(locator.getLocationOnScreen(this));
            manager.getLogger().info("Locator: " + locator);
            manager.getLogger().info(locator.getLocationOnScreen(this) + "");
        }

        if (!visible) {
            // Hiding saves the position the same way windowClosing does, but with no window event.
            locator.onClose(this, null);
            if (!(locator instanceof RememberAbsoluteLocator)) {
                createLocator().onClose(this, null);
            }
        }
        super.setVisible(visible);

    }

    public void setText(final String text) {
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                core.setText(text);
            }

        };
    }

    /**
     * Animation timer of the latest setProgress call, or null when none runs.
     */
    private Timer timer;

    public void setProgress(final double progress) {
        // A new target cancels the running animation, so the new one starts from wherever the bar
        // stopped.
        if (timer != null) {
            timer.stop();
            timer = null;

        }
        if (progress < 0) {
            // Negative values skip the animation and are applied at once as -1.
            core.setProgress(-1);
        } else {
            timer = new Timer(50, new ActionListener() {

                int    count = 20;
                double steps;
                {
                    // The step is fixed when the listener is built, from the panel's value at that
                    // moment; from 40 toward 100 it is 3 per tick, so 20 ticks of 50 ms reach 100
                    // in about a second.
                    steps = (progress - core.getProgress()) / count;
                }

                public void actionPerformed(ActionEvent e) {
                    count--;

                    double t = core.getProgress() + steps;
                    // The last tick snaps to the exact target, so drift in the summed steps cannot
                    // leave the bar short or keep the timer running.
                    if (count <= 0) {
                        t = progress;
                    }
                    core.setProgress(t);
                    // An unchanged target gives a zero step, so the first tick already equals it
                    // and stops the timer.
                    if (t == progress) {
                        if (timer != null) {
                            timer.stop();
                        }
                        timer = null;
                    }

                }
            });
            timer.setRepeats(true);
            timer.start();
        }
    }

    public void setIcon(final ImageIcon icon) {
        core.setIcon(icon);

    }

    public void setButtonAction(BasicAction action) {
        button.setAction(action);

    }

    public void setCancelText(final String cancelText) {
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                // A null label hides the button rather than showing it with empty text.
                if (cancelText == null) {
                    button.setVisible(false);
                } else {
                    button.setVisible(true);
                    button.setText(cancelText);

                }
            }

        };
    }

}
