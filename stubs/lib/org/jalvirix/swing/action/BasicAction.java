// Replacement of the unavailable utility library: Swing action base.
package org.jalvirix.swing.action;

import javax.swing.AbstractAction;

public abstract class BasicAction extends AbstractAction {

    public BasicAction() {
        super();
    }
}
