/*
 * Records one package installation as an INSTALLATION track item: its source and destination
 * revisions, start and stop times, and success flag. Each value is reached through the shared
 * date, success and revision interfaces, so callers can fill any such item the same way.
 * SelfUpdateInstallationTrackData reuses all of these fields through the protected constructor
 * with another job type.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * One package installation: from which to which revision, when, and whether it succeeded.
 */
public class RunInstallationTrackData extends AbstractTrackDataItem implements Storable, StartDateInterface, StopDateInterface, SuccessInterface, FromRevisionInterface, DestRevisionInterface {
    public static final TypeRef<RunInstallationTrackData> TYPE         = new TypeRef<RunInstallationTrackData>(RunInstallationTrackData.class) {
                                                                       };
    /**
     * A revision of -1 means it was never set. Every field here is volatile, so a value written by
     * one thread is seen by another without locking.
     */
    private volatile int                                  fromRevision = -1;
    private volatile int                                  destRevision = -1;
    private volatile SyncedTime                           startDate;
    private volatile SyncedTime                           stopDate;
    /**
     * Stays false until setSuccess(true), so an installation that never reports its end counts as
     * failed.
     */
    private volatile boolean                              success      = false;

    public RunInstallationTrackData() {
        super(BatchJobType.INSTALLATION);
    }

    /**
     * Lets a subclass keep all these fields while passing a different job type to the base item.
     */
    protected RunInstallationTrackData(BatchJobType type) {
        super(type);
    }

    @Override
    public int getFromRevision() {
        return fromRevision;
    }

    @Override
    public void setFromRevision(int fromRevision) {
        this.fromRevision = fromRevision;
    }

    @Override
    public int getDestRevision() {
        return destRevision;
    }

    @Override
    public void setDestRevision(int destRevision) {
        this.destRevision = destRevision;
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
