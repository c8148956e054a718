// Replacement of the unavailable utility library: text area that can look like a wrapping label.
package org.jalvirix.swing.components;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class ExtTextArea extends JTextArea {

    public ExtTextArea() {
        super();
    }

    /**
     * true: read-only, unfocusable, transparent and wrapping at words, in the label font.
     */
    public void setLabelMode(boolean labelMode) {
        setEditable(!labelMode);
        setFocusable(!labelMode);
        setLineWrap(labelMode);
        setWrapStyleWord(labelMode);
        setOpaque(!labelMode);
        if (labelMode) {
            setBorder(BorderFactory.createEmptyBorder());
            setFont(UIManager.getFont("Label.font"));
            setForeground(UIManager.getColor("Label.foreground"));
        } else {
            setBorder(UIManager.getBorder("TextArea.border"));
            setFont(UIManager.getFont("TextArea.font"));
            setForeground(UIManager.getColor("TextArea.foreground"));
        }
    }
}
