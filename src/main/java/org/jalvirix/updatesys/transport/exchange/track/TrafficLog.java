package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * One download's traffic: where from, how many bytes in how long, and how it ended.
 */
public class TrafficLog extends AbstractTrackDataItem implements Storable {
    public static final TypeRef<TrafficLog> TYPEREF = new TypeRef<TrafficLog>(TrafficLog.class) {
    };

    public static enum STATUS {
        /** the download completed */
        SUCCESS,
        /** the download failed */
        FAILED,
        /** the download was interrupted or canceled */
        ABORTED
    }

    private String url;
    private long   bytes    = -1;
    private long   duration = -1;
    private STATUS status;
    private String error;

    public TrafficLog() {
        super(BatchJobType.TRAFFIC);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    /**
     * @return the class name of the error that ended the download, or null
     */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
