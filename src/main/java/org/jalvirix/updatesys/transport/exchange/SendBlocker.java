package org.jalvirix.updatesys.transport.exchange;

/**
 * Holds a queued track item back until it may be sent.
 */
public interface SendBlocker {
    public boolean readyToSend(AbstractTrackDataItem item);
}
