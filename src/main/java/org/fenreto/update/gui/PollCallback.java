/*
 * Task that UIInterface.startPoll runs repeatedly until stopPoll is called.
 */
package org.fenreto.update.gui;

public interface PollCallback {
    void run();
}
