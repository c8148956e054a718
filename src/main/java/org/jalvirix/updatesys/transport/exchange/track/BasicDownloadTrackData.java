/*
 * Holds the tracked state of one package download job: byte counts, revision range, duration,
 * speed values, start and stop times, a success flag and the package mode. The constructor fixes
 * the job type as DOWNLOAD. The date, success and revision accessors implement StartDateInterface,
 * StopDateInterface, SuccessInterface, FromRevisionInterface and DestRevisionInterface, so code
 * can handle it through the same interfaces as other track items that implement them.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

public class BasicDownloadTrackData extends AbstractTrackDataItem implements Storable, StartDateInterface, StopDateInterface, SuccessInterface, FromRevisionInterface, DestRevisionInterface {
    /**
     * An anonymous subclass keeps the full type, for code that asks for a TypeRef instead of a
     * Class.
     */
    public static final TypeRef<BasicDownloadTrackData> TYPE           = new TypeRef<BasicDownloadTrackData>(BasicDownloadTrackData.class) {
                                                                       };
    /**
     * Numeric fields start at -1, which a reader can tell apart from a real zero. Fields are
     * volatile, so a value set on one thread is seen by readers on another, though several setters
     * called in a row are not applied as one step.
     */
    private volatile long                               bytesLoaded    = -1;
    private volatile long                               bytesToLoad    = -1;
    private volatile long                               bytesTotal     = -1;
    private volatile int                                destRevision   = -1;
    private volatile long                               duration       = -1;
    private volatile int                                fromRevision   = -1;
    private volatile long                               speed          = -1;
    private volatile long                               speedtestBps   = -1;
    private volatile SyncedTime                         startDate      = null;
    private volatile SyncedTime                         stopDate       = null;
    private volatile boolean                            success        = false;
    /**
     * Stays DOWNLOAD unless a different mode is set.
     */
    private volatile PackageMode                        pkgMode        = PackageMode.DOWNLOAD;

    public PackageMode getPkgMode() {
        return pkgMode;
    }

    public void setPkgMode(PackageMode pkgMode) {
        this.pkgMode = pkgMode;
    }

    /**
     * Every instance is tagged with BatchJobType.DOWNLOAD through the parent constructor.
     */
    public BasicDownloadTrackData() {
        super(BatchJobType.DOWNLOAD);
    }

    public long getBytesLoaded() {
        return bytesLoaded;
    }

    public long getBytesToLoad() {
        return bytesToLoad;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    @Override
    public int getDestRevision() {
        return destRevision;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public int getFromRevision() {
        return fromRevision;
    }

    public long getSpeed() {
        return speed;
    }

    /**
     * Kept apart from speed, so a measured test rate and the job's own speed can both be recorded.
     */
    public long getSpeedtestBps() {
        return speedtestBps;
    }

    @Override
    public SyncedTime getStartDate() {
        return startDate;
    }

    @Override
    public SyncedTime getStopDate() {
        return stopDate;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setBytesLoaded(long bytesLoaded) {
        this.bytesLoaded = bytesLoaded;
    }

    public void setBytesToLoad(long bytesToLoad) {
        this.bytesToLoad = bytesToLoad;
    }

    public void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    @Override
    public void setDestRevision(int destRevision) {
        this.destRevision = destRevision;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void setFromRevision(int fromRevision) {
        this.fromRevision = fromRevision;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public void setSpeedtestBps(long speedTestBps) {
        this.speedtestBps = speedTestBps;
    }

    @Override
    public void setStartDate(SyncedTime startedDate) {
        this.startDate = startedDate;
    }

    @Override
    public void setStopDate(SyncedTime stoppedDate) {
        this.stopDate = stoppedDate;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }
}
