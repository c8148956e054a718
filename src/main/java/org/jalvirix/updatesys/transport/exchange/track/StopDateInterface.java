/*
 * Lets code set or read the stop time of any track item implementing it.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.updatesys.transport.exchange.SyncedTime;

public interface StopDateInterface {
    public SyncedTime getStopDate();

    public void setStopDate(SyncedTime stopDate);
}
