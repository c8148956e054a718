// Replacement of the unavailable utility library: showing, raising and (de)iconifying windows.
package org.jalvirix.utils.swing.windowmanager;

import java.awt.Frame;
import java.awt.Window;

public class WindowManager {

    public static enum FrameState {
        /** raise without taking the focus */
        TO_FRONT,
        /** raise and take the focus */
        TO_FRONT_FOCUSED
    }

    public static enum WindowExtendedState {
        NORMAL(Frame.NORMAL),
        ICONIFIED(Frame.ICONIFIED),
        MAXIMIZED_HORIZONTALLY(Frame.MAXIMIZED_HORIZ),
        MAXIMIZED_VERTICALLY(Frame.MAXIMIZED_VERT),
        MAXIMIZED_BOTH(Frame.MAXIMIZED_BOTH);

        private final int awtState;

        private WindowExtendedState(int awtState) {
            this.awtState = awtState;
        }

        /**
         * @param awtState
         *            a java.awt.Frame extended state; iconified wins over the maximized bits
         */
        public static WindowExtendedState get(int awtState) {
            if ((awtState & Frame.ICONIFIED) != 0) {
                return ICONIFIED;
            }
            for (final WindowExtendedState s : values()) {
                if (s.awtState == (awtState & Frame.MAXIMIZED_BOTH)) {
                    return s;
                }
            }
            return NORMAL;
        }
    }

    private static final WindowManager INSTANCE = new WindowManager();

    public static WindowManager getInstance() {
        return INSTANCE;
    }

    private WindowManager() {
    }

    public void setVisible(Window window, boolean visible, FrameState state) {
        if (!visible) {
            window.setVisible(false);
            return;
        }
        final boolean autoFocus = window.isAutoRequestFocus();
        window.setAutoRequestFocus(state == FrameState.TO_FRONT_FOCUSED);
        try {
            window.setVisible(true);
            setZState(window, state);
        } finally {
            window.setAutoRequestFocus(autoFocus);
        }
    }

    public void setZState(Window window, FrameState state) {
        if (window instanceof Frame && (((Frame) window).getExtendedState() & Frame.ICONIFIED) != 0) {
            ((Frame) window).setExtendedState(((Frame) window).getExtendedState() & ~Frame.ICONIFIED);
        }
        if (state == FrameState.TO_FRONT_FOCUSED) {
            window.toFront();
            window.requestFocus();
        } else {
            final boolean autoFocus = window.isAutoRequestFocus();
            window.setAutoRequestFocus(false);
            try {
                window.toFront();
            } finally {
                window.setAutoRequestFocus(autoFocus);
            }
        }
    }

    public void setExtendedState(Window window, WindowExtendedState state) {
        if (window instanceof Frame && state != null) {
            ((Frame) window).setExtendedState(state.awtState);
        }
    }
}
