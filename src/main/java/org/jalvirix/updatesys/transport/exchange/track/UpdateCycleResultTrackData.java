/*
 * Records how one update cycle ended as an UPD_CYCLE_RESULT track item. It holds a free-text
 * result plus source and destination revisions, the latter through the same revision interfaces
 * RunInstallationTrackData implements.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * How one update cycle (check, download, install) ended, e.g. "UP2DATE", "INSTALLED" or the name of
 * the exception that stopped it.
 */
public class UpdateCycleResultTrackData extends AbstractTrackDataItem implements Storable, FromRevisionInterface, DestRevisionInterface {
    public static final TypeRef<UpdateCycleResultTrackData> TYPE         = new TypeRef<UpdateCycleResultTrackData>(UpdateCycleResultTrackData.class) {
                                                                         };
    /**
     * Null until setResult is called; any string is accepted.
     */
    private volatile String                                 result;
    /**
     * -1 marks a revision that was never set. These fields are volatile, so a write on one thread
     * is seen on another without locking.
     */
    private volatile int                                    fromRevision = -1;
    private volatile int                                    destRevision = -1;

    public UpdateCycleResultTrackData() {
        super(BatchJobType.UPD_CYCLE_RESULT);
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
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
}
