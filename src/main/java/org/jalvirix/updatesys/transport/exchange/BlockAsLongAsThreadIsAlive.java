/*
 * Sending stays blocked until the thread that created this blocker has ended.
 */
package org.jalvirix.updatesys.transport.exchange;

public class BlockAsLongAsThreadIsAlive implements SendBlocker {

    /**
     * Set at construction, so the creating thread is the one watched, not the thread that calls
     * readyToSend.
     */
    protected final Thread thread = Thread.currentThread();

    @Override
    public boolean readyToSend(final AbstractTrackDataItem item) {
        return !this.getBlockingThread().isAlive();
    }

    public final Thread getBlockingThread() {
        return this.thread;
    }

}
