/*
 * Wraps the updater window behind an interface that works whether or not the window exists yet.
 * Each text, progress, icon and cancel-label value is stored in a field, then passed to the
 * manager's handler when there is one, and to the current window on the event dispatch thread. A
 * window built later by getOrCreateGui starts from these stored values. Showing creates the window
 * on demand; hiding disposes and forgets it, so the next show builds a fresh frame. A separate
 * one-second timer drives the poll callback until stopPoll.
 */
package org.fenreto.update.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.Timer;

import org.jalvirix.swing.action.BasicAction;
import org.jalvirix.utils.swing.EDTHelper;
import org.jalvirix.utils.swing.EDTRunner;
import org.jalvirix.utils.swing.dialog.AbstractDialog;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.windowmanager.WindowManager;
import org.fenreto.update.UIInterface;
import org.fenreto.update.UpdateManager;
import org.fenreto.updatev2.UpdateCallbackInterface;

public class UpdateGuiWrapper implements UIInterface {
    private final UpdateManager    manager;
    private volatile Timer         pollTimer;
    private volatile double        progress;
    private volatile String        text;
    private volatile ImageIcon     icon;
    /**
     * Set once the look and feel has been attempted, even when that failed, so initLaf runs at
     * most once.
     */
    private boolean                init = false;
    private UpdateGui              gui;
    private String                 cancelText;
    /**
     * Time in milliseconds at which the window last changed from hidden to shown.
     */
    protected long                 visibleTime;

    public UpdateGuiWrapper(UpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public void startPoll(final PollCallback pollCallback) {
        // Swing timers fire on the event dispatch thread, so the callback runs there once per
        // second until stopped.
        final Timer pollTimer = new Timer(1000, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                pollCallback.run();
            }
        });
        this.pollTimer = pollTimer;
        pollTimer.setRepeats(true);
        pollTimer.start();
    }

    @Override
    public void stopPoll() {
        // The field is cleared before stopping, so a later call finds null and returns at once.
        final Timer pollTimer = this.pollTimer;
        if (pollTimer != null) {
            this.pollTimer = null;
            pollTimer.stop();
        }
    }

    @Override
    public void setIcon(final ImageIcon icon) {
        // The handler gets every icon even when no window exists, and the field keeps it for a
        // window created later.
        final UpdateCallbackInterface handler = manager.getHandler();
        if (handler != null) {
            handler.updateGuiIcon(icon);
        }
        this.icon = icon;
        UpdateGui lgui = getCurrentGUI();
        if (lgui != null) {
            final UpdateGui gui = lgui;
            new EDTRunner() {
                @Override
                protected void runInEDT() {
                    gui.setIcon(icon);
                }
            };
        }
    }

    @Override
    public void setText(final String text) {
        final UpdateCallbackInterface handler = manager.getHandler();
        if (handler != null) {
            handler.updateGuiText(text);
        }
        this.text = text;
        UpdateGui lgui = getCurrentGUI();
        if (lgui != null) {
            final UpdateGui gui = lgui;
            new EDTRunner() {
                @Override
                protected void runInEDT() {
                    gui.setText(text);
                }
            };
        }
    }

    @Override
    public void setProgress(final double value) {
        final UpdateCallbackInterface handler = manager.getHandler();
        if (handler != null) {
            handler.updateGuiProgress(value);
        }
        progress = value;
        UpdateGui lgui = getCurrentGUI();
        if (lgui != null) {
            final UpdateGui gui = lgui;
            new EDTRunner() {
                @Override
                protected void runInEDT() {
                    gui.setProgress(value);
                }
            };
        }
    }

    @Override
    public void onHead() {
        // Turns the button into a close button and sets the bar to 100.
        setCancelText(org.fenreto.update.locale.T.T.literally_close());
        setProgress(100);
    }

    @Override
    public boolean isVisible() {
        // Reads the window on the event dispatch thread and returns the result; a missing window
        // counts as hidden.
        return Boolean.TRUE.equals(new EDTHelper<Boolean>() {

            @Override
            public Boolean edtRun() {
                final UpdateGui lgui = getCurrentGUI();
                if (lgui == null) {
                    return false;
                }
                return lgui.isVisible();
            }
        }.getReturnValue());
    }

    @Override
    public void setVisible(final boolean visible) {
        new EDTRunner() {
            @Override
            protected void runInEDT() {
                // Hiding when no window exists does nothing, instead of building a window only to
                // close it.
                if (visible == false && getCurrentGUI() == null) {
                    return;
                }
                final UpdateGui lgui = getOrCreateGui();
                if (visible && !lgui.isVisible()) {
                    // Only a hidden-to-shown change updates the time; showing an already visible
                    // window keeps the earlier value.
                    visibleTime=System.currentTimeMillis();
                }
                if (visible == false) {
                    // Resets the stored progress and the handler to 0, so a window shown later
                    // starts with an empty bar.
                    setProgress(0d);
                 
                }

                // While no other default root is set, this window becomes the parent for dialogs;
                // hiding removes it again below.
                if (AbstractDialog.getDefaultRoot() == null) {
                    AbstractDialog.setDefaultRoot(lgui);

                }
                // Always-on-top is worked out again from the settings and the external flag on
                // every show or hide, not only at creation.
                lgui.setAlwaysOnTop(manager.getSettings().isUpdateGuiAlwaysOnTop() || manager.isAlwaysOnTopExternal());
                WindowManager.getInstance().setVisible(lgui, visible, WindowManager.FrameState.TO_FRONT_FOCUSED);

                if (visible == false) {
                    if (AbstractDialog.getDefaultRoot() == lgui) {
                        AbstractDialog.setDefaultRoot(null);
                    }
                    // The hidden window is disposed and dropped, so the next show builds a new one
                    // from the stored fields.
                    lgui.dispose();
                    setCurrentGui(null);

                }
            }
        }.getReturnValue();
    }

    private UpdateGui getOrCreateGui() {
        // Checked here and again inside edtRun, so a window created between the two checks is
        // reused rather than duplicated.
        final UpdateGui lgui = getCurrentGUI();
        if (lgui != null) {
            return lgui;
        }

        final EDTHelper<UpdateGui> helper = new EDTHelper<UpdateGui>() {

            @Override
            public UpdateGui edtRun() {
                final UpdateGui llgui = getCurrentGUI();
                if (llgui != null) {
                    return llgui;
                }
                if (!init) {
                    try {
                        Dialog.getInstance().initLaf();
                    } catch (Throwable e) {
                        manager.getLogger().log(e);
                    } finally {

                        init = true;
                    }

                }

                // Cancels the update through the manager; the window runs this from its button and
                // from its close box.
                final UpdateGui gui = new UpdateGui(manager, new BasicAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        manager.onCanceledByUser();
                    }
                });

                gui.setAlwaysOnTop(manager.getSettings().isUpdateGuiAlwaysOnTop() || manager.isAlwaysOnTopExternal());
                gui.setProgress(progress);
                gui.setText(text);

                gui.setCancelText(cancelText);
                gui.setIcon(icon);
                setCurrentGui(gui);
                return gui;
            }
        };
        return helper.getReturnValue();
    }

    private void setCurrentGui(UpdateGui lgui) {
        gui = lgui;
    }

    @Override
    public void setCancelText(final String label) {
        // Stored even without a window, because getOrCreateGui applies it at creation; a null
        // label hides the button.
        cancelText = label;
        UpdateGui lgui = getCurrentGUI();
        if (lgui != null) {
            final UpdateGui gui = lgui;
            new EDTRunner() {
                @Override
                protected void runInEDT() {
                    gui.setCancelText(label);
                }
            };
        }
    }

    @Override
    public void toFront() {
        new EDTRunner() {
            @Override
            protected void runInEDT() {

                final UpdateGui lgui = getCurrentGUI();
                if (lgui != null) {
                    WindowManager.getInstance().setZState(lgui, WindowManager.FrameState.TO_FRONT);
                }

            }
        };

    }

    @Override
    public void setExtendedState(final int state) {
        new EDTRunner() {
            @Override
            protected void runInEDT() {

                final UpdateGui lgui = getCurrentGUI();
                if (lgui != null) {
                    // The raw int state is mapped through WindowExtendedState before the window
                    // manager applies it.
                    WindowManager.getInstance().setExtendedState(lgui, WindowManager.WindowExtendedState.get(state));
                }

            }
        };

    }

    @Override
    public Window getWindow() {
        // Null while no window exists, including after a hide.
        return getCurrentGUI();
    }

    private UpdateGui getCurrentGUI() {
        return gui;
    }

	@Override
	public void setAlwaysOnTop(final boolean b) {
		new EDTRunner() {
			@Override
			protected void runInEDT() {

				final UpdateGui lgui = getCurrentGUI();
				if (lgui != null) {
					lgui.setAlwaysOnTop(b);
				}

			}
		};
	}
}
