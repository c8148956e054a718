/*
 * Records one self test of a new updater version as a SELFTEST track item. Its start and stop
 * times and success flag are reached through the same interfaces the installation items implement.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * One self test of a new updater version: when, and whether it passed.
 */
public class SelfTestTrackData extends AbstractTrackDataItem implements Storable, StartDateInterface, StopDateInterface, SuccessInterface {
    public static final TypeRef<SelfTestTrackData> TYPE    = new TypeRef<SelfTestTrackData>(SelfTestTrackData.class) {
                                                           };
    /**
     * Volatile, so values written by one thread are visible to another without locking. Both dates
     * stay null until set.
     */
    private volatile SyncedTime                    startDate;
    private volatile SyncedTime                    stopDate;
    /**
     * False until setSuccess(true) is called, so a test that never reports a result counts as
     * failed.
     */
    private volatile boolean                       success = false;

    public SelfTestTrackData() {
        super(BatchJobType.SELFTEST);
    }

    @Override
    public SyncedTime getStartDate() {
        return startDate;
    }

    @Override
    public void setStartDate(SyncedTime startDate) {
        this.startDate = startDate;
    }

    @Override
    public SyncedTime getStopDate() {
        return stopDate;
    }

    @Override
    public void setStopDate(SyncedTime stopDate) {
        this.stopDate = stopDate;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }
}
