/*
 * Builds a bubble window: a root with a gray border holds a header with the title and two small
 * buttons, and the content panel below it. The window is packed to fit during construction. The
 * "_" button calls onHide and the "x" button calls onClose; both only hide the window, and
 * subclasses may override either. setStartLocation moves the window only while it is hidden, while
 * setPreferedLocation always moves it.
 */
package org.fenreto.update.gui.bubble;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * An undecorated bubble window with a title row (hide and close buttons) above its content.
 */
public abstract class AbstractNotifyWindow<T extends AbstractBubbleContentPanel> extends JWindow {
    /**
     * The content panel, kept so that subclasses can reach it through getContentComponent.
     */
    private final T content;

    public AbstractNotifyWindow(String title, T content) {
        this.content = content;
        final JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.add(new JLabel(title), BorderLayout.CENTER);
        final JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.add(button("_", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onHide();
            }
        }));
        buttons.add(button("x", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onClose();
            }
        }));
        header.add(buttons, BorderLayout.EAST);
        final JPanel root = new JPanel(new BorderLayout());
        // A gray line border around an empty inset of 2 pixels at the top and 5 pixels on the
        // other sides.
        root.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(2, 5, 5, 5)));
        root.add(header, BorderLayout.NORTH);
        root.add(content, BorderLayout.CENTER);
        setContentPane(root);
        // The size is fixed here from the preferred sizes of the header and the content at
        // construction.
        pack();
    }

    private static JButton button(String label, ActionListener listener) {
        final JButton button = new JButton(label);
        // A narrow margin keeps the single-character buttons small in the header.
        button.setMargin(new java.awt.Insets(0, 4, 0, 4));
        button.addActionListener(listener);
        return button;
    }

    public T getContentComponent() {
        return content;
    }

    /**
     * Where a hidden bubble comes from; setPreferedLocation moves it to where it stays.
     */
    public void setStartLocation(Point point) {
        // A bubble that is already shown is not moved back to its start point.
        if (!isVisible()) {
            setLocation(point);
        }
    }

    public void setPreferedLocation(int x, int y) {
        setLocation(x, y);
    }

    /**
     * The close button: hides the bubble.
     */
    public void onClose() {
        // Public, unlike onHide.
        setVisible(false);
    }

    /**
     * The hide button.
     */
    protected void onHide() {
        setVisible(false);
    }
}
