/*
 * Lays out the status in two columns: the icon spans both rows on the left, and the text sits
 * above the bar on the right. setProgress keeps the raw value for getProgress and maps percent
 * onto a 0–1000 bar.
 */
package org.fenreto.update.gui;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

/**
 * Icon, status text and progress bar of the update window. Progress is in percent; a negative
 * value shows an indeterminate bar.
 */
public class GuiCorePanelImpl extends JPanel {
    private final JLabel       icon     = new JLabel();
    private final JLabel       text     = new JLabel(" ");
    /**
     * A range of 1000 lets the bar show tenths of a percent.
     */
    private final JProgressBar bar      = new JProgressBar(0, 1000);
    private double             progress = 0;

    public GuiCorePanelImpl() {
        super(new MigLayout("ins 0,wrap 2", "[][grow,fill]", "[][]"));
        add(icon, "spany 2,aligny top");
        add(text);
        add(bar, "height 18!");
    }

    public void setText(String msg) {
        // A null message becomes a space, which keeps the label's height.
        text.setText(msg == null ? " " : msg);
    }

    public void setProgress(double percent) {
        progress = percent;
        bar.setIndeterminate(percent < 0);
        if (percent >= 0) {
            // Values are clamped to 100, then scaled by 10: 42.37 gives 424 and 150 gives 1000. A
            // negative value leaves the bar's value untouched.
            bar.setValue((int) Math.round(Math.min(100, percent) * 10));
        }
    }

    public double getProgress() {
        return progress;
    }

    public void setIcon(ImageIcon imageIcon) {
        icon.setIcon(imageIcon);
    }
}
