package org.jalvirix.updatesys.transport.exchange.track;

import java.util.HashMap;

/**
 * Implemented by exceptions (or other objects) that add details of their own to a track item, e.g.
 * the "details" of an ExceptionTrackData.
 */
public interface TrackDataProviderInterface {
    /**
     * @param type
     *            the class of the track item the details are for
     * @return the details, or null
     */
    public HashMap<String, Object> getTrackDataMap(Class<?> type);
}
