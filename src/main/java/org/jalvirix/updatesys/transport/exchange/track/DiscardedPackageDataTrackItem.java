/*
 * Records package data that was dropped, with its size, URL, a free-text reason and the package
 * mode. The job type is fixed to DISCARDED_DOWNLOAD. Each setter has a chained twin (bytes, url,
 * reason, downloadMode) that returns this, so an item can be filled in one expression.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

public class DiscardedPackageDataTrackItem extends AbstractTrackDataItem implements Storable {
    public final static TypeRef<DiscardedPackageDataTrackItem> TYPE        = new TypeRef<DiscardedPackageDataTrackItem>(DiscardedPackageDataTrackItem.class) {
                                                                           };
    private long                                               bytes;

    public DiscardedPackageDataTrackItem() {
        super(BatchJobType.DISCARDED_DOWNLOAD);
    }

    public long getBytes() {
        return bytes;
    }

    /**
     * Chained form of setBytes; it returns this same instance.
     */
    public DiscardedPackageDataTrackItem bytes(long bytes) {
        setBytes(bytes);
        return this;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public String getReason() {
        return reason;
    }

    public DiscardedPackageDataTrackItem reason(String reason) {
        setReason(reason);
        return this;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getUrl() {
        return url;
    }

    public DiscardedPackageDataTrackItem url(String url) {
        setUrl(url);
        return this;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Mode defaults to DOWNLOAD; url and reason stay null until set.
     */
    protected PackageMode pkgMode   = PackageMode.DOWNLOAD;
    protected String      url;
    protected String      reason;

    public PackageMode getPkgMode() {
        return pkgMode;
    }

    /**
     * Named downloadMode but sets pkgMode, the field that getPkgMode returns.
     */
    public DiscardedPackageDataTrackItem downloadMode(PackageMode pkgMode) {
        setPkgMode(pkgMode);
        return this;
    }

    public void setPkgMode(PackageMode pkgMode) {
        this.pkgMode = pkgMode;
    }
}
