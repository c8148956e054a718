/*
 * Wraps the install-on-exit notify window and a system tray icon behind UIInterface. Text,
 * progress and icon updates go first to the manager's handler, if one is set, then either into
 * cached fields or straight into the window. The window is built lazily on the event dispatch
 * thread by getGui and seeded from those cached values. Whether the panel shows is the caller's
 * request ANDed with the persisted panel-visible setting. The tray icon, its menu and the window's
 * own close and hide actions all change that setting or cancel through the manager. A Swing timer
 * can run a poll callback every second until stopPoll.
 */
package org.fenreto.update.gui;

import java.awt.CheckboxMenuItem;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.Timer;

import org.jalvirix.utils.swing.EDTHelper;
import org.jalvirix.utils.swing.EDTRunner;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.windowmanager.WindowManager;
import org.fenreto.update.UIInterface;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.UpdaterIcon;
import org.fenreto.update.gui.bubble.UpdateNotifyWindow;
import org.fenreto.updatev2.UpdateCallbackInterface;

public class UpdateOnExitGuiWrapper implements UIInterface {
    private UpdateManager manager;
    private Timer pollTimer;

    public UpdateOnExitGuiWrapper(UpdateManager updateManager) {
        this.manager = updateManager;
    }

    /**
     * Swing Timer fires its listener on the event dispatch thread, so the callback runs there
     * every 1000 ms until stopPoll.
     */
    public void startPoll(final PollCallback pollCallback) {
        pollTimer = new Timer(1000, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                pollCallback.run();
            }
        });
        pollTimer.setRepeats(true);
        pollTimer.start();
    }

    /**
     * Does nothing harmful when no timer is running; clearing the field marks polling as stopped.
     */
    public void stopPoll() {
        if (pollTimer != null) {
            pollTimer.stop();
        }
        pollTimer = null;

    }

    /**
     * progress, text and icon hold values set before the window exists, and getGui copies them
     * into the window when it is built.
     */
    private double progress;
    private String text;

    private ImageIcon icon;

    public void setIcon(ImageIcon icon) {
        // The handler is told on every call, whether or not a window exists; when there is none,
        // the value is only cached.
        if (manager.getHandler() != null) {
            manager.getHandler().updateGuiIcon(icon);
        }
        if (gui == null) {
            this.icon = icon;
            return;
        }
        getGui().setIcon(icon);
    }

    public void setText(String text) {
        UpdateCallbackInterface handler = manager.getHandler();
        if (handler != null) {
            handler.updateGuiText(text);
        }
        if (gui == null) {
            this.text = text;
            return;
        }
        getGui().setText(text);
    }

    public void setProgress(double d) {
        if (manager.getHandler() != null) {
            manager.getHandler().updateGuiProgress(d);
        }
        if (gui == null) {
            this.progress = d;
            return;
        }
        getGui().setProgress(d);
    }

    /**
     * Used as the closing step: the cancel button becomes a close label and progress is set to
     * 100.
     */
    public void onHead() {
        setCancelText(org.fenreto.update.locale.T.T.literally_close());
        setProgress(100);
    }

    public boolean isVisible() {
        // Answers on the event dispatch thread, and reports false without building a window when
        // none exists yet.
        return new EDTHelper<Boolean>() {

            @Override
            public Boolean edtRun() {
                if (gui == null) {
                    return false;
                }

                return getGui().isVisible();

            }

        }.getReturnValue();

    }

    /**
     * init makes sure the look and feel is set up only once, before the first window; visibleTime
     * is stamped only when the panel goes from hidden to shown; hide stays null until a tray icon
     * has been created.
     */
    private boolean                  init = false;
    private UpdateNotifyWindow       gui;
    private String                   cancelText;
    protected long                   visibleTime;
    private TrayIcon                 trayIcon;
    private CheckboxMenuItem         hide;

    public void setVisible(final boolean b) {
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                // The tray is updated before the panel, and both run inside one EDTRunner.
                setTrayEnabled(b);
                setPanelVisible(b);
            }
        }.getReturnValue();

    }

    protected void setPanelVisible(boolean b) {

        // Because the request is ANDed with the setting, setVisible(true) still keeps the panel
        // hidden once the user has switched it off. Hiding when no window exists returns at once,
        // so hiding never builds one.
        b = manager.getSettings().isInstallUpdatesOnExitPanelVisible() && b;
        if (b == false && gui == null) {
            return;
        }
        if (b && getGui().isVisible() == false) {
            visibleTime = System.currentTimeMillis();
        }
        getGui().setVisible(b);
        Window win = getWindow();
        if (win != null) {
            // Always-on-top is recomputed on each call as the settings flag OR the manager's
            // external flag.
            win.setAlwaysOnTop((manager.getSettings().isUpdateGuiAlwaysOnTop()) || (manager.isAlwaysOnTopExternal()));
        }

    }

    private void setTrayEnabled(boolean b) {
        // Repeated calls are harmless: enabling returns early if an icon already exists, and
        // disabling does nothing when there is none. Any exception is printed and swallowed, so a
        // tray failure never stops the panel update.
        if (!SystemTray.isSupported()) {
            System.out.println("SystemTray is not supported"); //$NON-NLS-1$
            return;
        }

        try {
            if (b) {

                if (trayIcon != null) {
                    return;
                }

                SystemTray tray = SystemTray.getSystemTray();

                // The image is square and uses the smaller tray dimension, e.g. a 24x16 tray size
                // asks for a 16 px image.
                Image img = UpdaterIcon.updaterIcon100.image(Math.min((int) tray.getTrayIconSize().getWidth(), (int) tray.getTrayIconSize().getHeight()));

                trayIcon = new TrayIcon(img, org.fenreto.update.locale.T.T.installonexitframe_tray_tt(), null);
                trayIcon.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {

                    }

                });
                trayIcon.addMouseListener(new MouseListener() {

                    public void mouseReleased(MouseEvent e) {
                    }

                    public void mousePressed(MouseEvent e) {
                    }

                    public void mouseExited(MouseEvent e) {
                    }

                    public void mouseEntered(MouseEvent e) {
                    }

                    public void mouseClicked(MouseEvent e) {
                        // A click on the icon flips the persisted setting and applies the new
                        // value right away.
                        boolean cur = manager.getSettings().isInstallUpdatesOnExitPanelVisible();
                        manager.getSettings().setInstallUpdatesOnExitPanelVisible(!cur);

                        setPanelVisible(manager.getSettings().isInstallUpdatesOnExitPanelVisible());
                    }
                });
                // Create a popup menu components

                PopupMenu popup = new PopupMenu();
                hide = new CheckboxMenuItem(org.fenreto.update.locale.T.T.installonexitframe_panel_visible());
                hide.setState(manager.getSettings().isInstallUpdatesOnExitPanelVisible());
                MenuItem cancel = new MenuItem(org.fenreto.update.locale.T.T.installonexitframe_cancel());

                hide.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {

                        manager.getSettings().setInstallUpdatesOnExitPanelVisible(!manager.getSettings().isInstallUpdatesOnExitPanelVisible());

                        setPanelVisible(manager.getSettings().isInstallUpdatesOnExitPanelVisible());

                    }
                });

                hide.addItemListener(new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        // Copies the checkbox state into the setting, then setVisible(true) runs
                        // the tray step, which returns early because the icon exists, and
                        // setPanelVisible ANDs true with the new setting.
                        boolean state = hide.getState();
                        manager.getSettings().setInstallUpdatesOnExitPanelVisible(state);
                        setVisible(true);

                    }
                });

                cancel.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {

                        cancelByUser();

                    }
                });

                popup.add(hide);
                popup.add(cancel);
                trayIcon.setPopupMenu(popup);

                // The icon is added only after its menu is fully wired.
                tray.add(trayIcon);

            } else {
                if (trayIcon != null) {
                    SystemTray tray = SystemTray.getSystemTray();
                    tray.remove(trayIcon);

                    // Clearing the field lets a later enable build a new icon and menu.
                    trayIcon = null;
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private UpdateNotifyWindow getGui() {
        // The field is checked both here and inside the EDT task, so callers that race each other
        // still share one window.
        if (gui != null) {
            return gui;
        }

        if (!init) {
            Dialog.getInstance().initLaf();
            init = true;
        }

        EDTHelper<UpdateNotifyWindow> helper = new EDTHelper<UpdateNotifyWindow>() {

            @Override
            public UpdateNotifyWindow edtRun() {
                if (gui != null) {
                    return gui;
                }
                // The window is set up completely before it is stored in gui, so other callers
                // never see it half set up.
                UpdateNotifyWindow lgui = new UpdateNotifyWindow() {

                    // Closing the window counts as a user cancel.
                    public void onClose() {
                        super.onClose();
                        cancelByUser();
                    }

                    @Override
                    protected void onHide() {
                        // Hiding the window persists the panel-off choice.
                        super.onHide();
                        hideByUser();

                    }
                };

                lgui.setAlwaysOnTop((manager.getSettings().isUpdateGuiAlwaysOnTop()) || (manager.isAlwaysOnTopExternal()));
                lgui.setProgress(progress);
                if (text != null) {
                    lgui.setText(text);
                }
                lgui.setCancelText(cancelText);
                lgui.setIcon(icon);
                gui = lgui;

                return gui;
            }
        };
        return helper.getReturnValue();

    }

    public void setCancelText(String label) {
        // Stored so that a window built later also gets the label.
        this.cancelText = label;
        if (gui != null) {
            gui.setCancelText(cancelText);
        }
    }

    private void hideByUser() {

        new EDTRunner() {

            @Override
            protected void runInEDT() {
                // Once the setting is false, later setVisible(true) calls keep the panel hidden
                // until it is switched back on from the tray.
                manager.getSettings().setInstallUpdatesOnExitPanelVisible(false);
                // the tray menu only exists where a system tray is supported
                if (hide != null) {
                    hide.setState(manager.getSettings().isInstallUpdatesOnExitPanelVisible());
                }
                setPanelVisible(false);
            }
        };

    }

    /**
     * Does nothing when no window has been built.
     */
    public void toFront() {
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                if (gui != null) {
                    WindowManager.getInstance().setZState(gui, WindowManager.FrameState.TO_FRONT);
                }
            }
        };

    }

    public void setExtendedState(final int state) {
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                if (gui != null) {
                }
            }
        };

    }

    public Window getWindow() {
        if (gui == null) {
            return null;
        }
        return gui;
    }

    protected void cancelByUser() {
        // The manager is told first, then the panel is set again from the current setting.
        manager.onCanceledByUser();
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                setPanelVisible(manager.getSettings().isInstallUpdatesOnExitPanelVisible());

            }
        };
    }

    public void setAlwaysOnTop(final boolean top) {
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                // The value comes from the settings flag or the manager's external flag.
                Window win = getWindow();
                if (win != null) {
                    win.setAlwaysOnTop((manager.getSettings().isUpdateGuiAlwaysOnTop()) || (manager.isAlwaysOnTopExternal()));
                }
            }
        };

    }
}
