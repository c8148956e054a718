/*
 * Bubble content that shows a text area in label mode next to the icon handled by the superclass,
 * and drives the inherited progress circle. The default constructor uses the start message and a
 * 24 px update icon with a 3 px border.
 */
package org.fenreto.update.gui.bubble;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import net.miginfocom.swing.MigLayout;

import org.jalvirix.swing.components.ExtTextArea;
import org.jalvirix.utils.swing.SwingUtils;
import org.fenreto.update.UpdaterIcon;
import org.fenreto.update.locale.T;

public class UpdateNotifyContentPanel extends AbstractBubbleContentPanel {
    private ExtTextArea text;

    public UpdateNotifyContentPanel() {
        this(T.T.installonexitframe_start(), new BorderIcon(3, UpdaterIcon.update.get(24)));
    }

    public void setText(String msg) {
        text.setText(msg);
    }

    public UpdateNotifyContentPanel(String text, Icon icon) {
        super(icon);
        this.setLayout(new MigLayout("ins 0,wrap 2", "[][grow,fill]", "[]"));
        this.add(getMessage(text), "aligny center");

        SwingUtils.setOpaque(this, false);

    }

    private Component getMessage(String msg) {
        text = new ExtTextArea();
        SwingUtils.setOpaque(text, false);

        text.setText(msg);

        text.setLabelMode(true);
        return text;

    }

    @Override
    public void updateLayout() {

    }

    public void setIcon(ImageIcon icon) {

    }

    public void setProgress(double d) {
        // A negative value switches to indeterminate. Other values are truncated, so 42.9 shows as
        // 42.
        progressCircle.setIndeterminate(d < 0);
        progressCircle.setValue((int) d);

    }
}
