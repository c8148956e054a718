/*
 * Records one confirm-download step of a batch: its start and stop times and whether it succeeded.
 * The constructor fixes the job type as CONFIRM_DOWNLOAD.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

public final class ConfirmDownloadTrackData extends AbstractTrackDataItem implements Storable, StartDateInterface, StopDateInterface, SuccessInterface {
    public static final TypeRef<ConfirmDownloadTrackData> TYPE     = new TypeRef<ConfirmDownloadTrackData>(ConfirmDownloadTrackData.class) {
                                                                   };
    /**
     * Both dates stay null until set, and success starts false, so an untouched item reads as not
     * confirmed.
     */
    private volatile SyncedTime                           stopDate;
    private volatile boolean                              success  = false;
    private volatile SyncedTime                           startDate;

    @Override
    public SyncedTime getStartDate() {
        return startDate;
    }

    @Override
    public void setStartDate(SyncedTime startDate) {
        this.startDate = startDate;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void setSuccess(boolean confirmed) {
        this.success = confirmed;
    }

    @Override
    public SyncedTime getStopDate() {
        return stopDate;
    }

    /**
     * The stop time arrives under the parameter name continueDate; it is stored as stopDate and
     * returned by getStopDate.
     */
    @Override
    public void setStopDate(SyncedTime continueDate) {
        this.stopDate = continueDate;
    }

    public ConfirmDownloadTrackData() {
        super(BatchJobType.CONFIRM_DOWNLOAD);
    }
}
