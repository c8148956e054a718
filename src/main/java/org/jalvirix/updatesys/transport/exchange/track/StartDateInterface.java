/*
 * Lets code set or read the start time of any track item implementing it.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.updatesys.transport.exchange.SyncedTime;

public interface StartDateInterface {
    public SyncedTime getStartDate();

    public void setStartDate(SyncedTime startDate);
}
