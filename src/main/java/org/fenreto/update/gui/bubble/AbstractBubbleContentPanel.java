package org.fenreto.update.gui.bubble;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Content of a notify bubble: the icon with a progress bar below it; subclasses add the message.
 */
public abstract class AbstractBubbleContentPanel extends JPanel {
    protected final JProgressBar progressCircle = new JProgressBar(0, 100);

    public AbstractBubbleContentPanel(Icon icon) {
        final JPanel iconPanel = new JPanel(new BorderLayout(0, 2));
        iconPanel.setOpaque(false);
        iconPanel.add(new JLabel(icon), BorderLayout.CENTER);
        iconPanel.add(progressCircle, BorderLayout.SOUTH);
        add(iconPanel);
    }

    /**
     * Called when the content changed its size.
     */
    public abstract void updateLayout();
}
