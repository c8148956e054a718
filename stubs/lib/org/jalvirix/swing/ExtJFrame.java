// Replacement of the unavailable utility library: application frame base.
package org.jalvirix.swing;

import javax.swing.JFrame;

public class ExtJFrame extends JFrame {

    public ExtJFrame(String title) {
        super(title);
    }
}
