/*
 * Carries a wait reply: an estimated time, a check interval, the change log hash, sizes, URLs and
 * text, disk space changes keyed by string, update flag names and a revision name, plus the base
 * status and timestamp. It is filled by the copy constructor from a WaitResponseInterface or field
 * by field through setters after the no-argument constructor. Two getters do more than return
 * their field: getEta reports a stored 5000 as -1, and _getUpdateFlags turns the raw flag names
 * into a set of UpdateFlag values, skipping names the enum does not define. Unlike the package
 * response it has no package hash, size, URLs or download ID.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.UpdateFlag;
import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;

public class WaitJsonResponse extends ServerJsonResponse implements WaitResponseInterface {

    public static final TypeRef<WaitJsonResponse> TYPEREF = new TypeRef<WaitJsonResponse>() {
                                                          };

    /**
     * @return the changeLogHash
     */
    @Override
    public String getChangeLogHash() {
        return this.changeLogHash;
    }

    /**
     * @param changeLogHash
     *            the changeLogHash to set
     */
    public void setChangeLogHash(String changeLogHash) {
        this.changeLogHash = changeLogHash;
    }

    /**
     * @return the changeLogSize
     */
    @Override
    public long getChangeLogSize() {
        return this.changeLogSize;
    }

    /**
     * @param changeLogSize
     *            the changeLogSize to set
     */
    public void setChangeLogSize(long changeLogSize) {
        this.changeLogSize = changeLogSize;
    }

    /**
     * @return the changeLogContentSize
     */
    @Override
    public long getChangeLogContentSize() {
        return this.changeLogContentSize;
    }

    /**
     * @param changeLogContentSize
     *            the changeLogContentSize to set
     */
    public void setChangeLogContentSize(long changeLogContentSize) {
        this.changeLogContentSize = changeLogContentSize;
    }

    /**
     * @return the changeLogUrls
     */
    @Override
    public DownloadUrlList getChangeLogUrls() {
        return this.changeLogUrls;
    }

    /**
     * @param changeLogUrls
     *            the changeLogUrls to set
     */
    public void setChangeLogUrls(DownloadUrlList changeLogUrls) {
        this.changeLogUrls = changeLogUrls;
    }

    /**
     * -1 and null are the defaults these fields keep until a setter or the copy constructor
     * replaces them.
     */
    private long         changeLogSize        = -1;
    private long         changeLogContentSize = -1;
    private String       changeLogText        = null;
    private int          destRevision         = -1;
    /**
     * The one field that starts at a non-negative value, 5000, so a response built with the
     * no-argument constructor reports that interval unless setCheckInterval changes it.
     */
    private long         checkInterval        = 5000;
    /**
     * -1 until set; getEta does not report every stored value as-is.
     */
    private long         eta                  = -1;

    /**
     * @return the changeLogText
     */
    @Override
    public String getChangeLogText() {
        return this.changeLogText;
    }

    /**
     * @param changeLogText
     *            the changeLogText to set
     */
    @Override
    public void setChangeLogText(String changeLogText) {
        this.changeLogText = changeLogText;
    }

    private DownloadUrlList                          changeLogUrls = null;
    private String                                   changeLogHash = null;
    /**
     * Stored by reference as passed to the setter, so later changes to the caller's map are
     * visible here.
     */
    private Map<String, DiskSpaceChanges>            diskSpaceChanges = null;

    @Override
    public Map<String, DiskSpaceChanges> getDiskSpaceChanges() {
        return this.diskSpaceChanges;
    }

    /**
     * @param diskSpaceChanges
     *            the diskSpaceChanges to set
     */
    public void setDiskSpaceChanges(Map<String, DiskSpaceChanges> diskSpaceChanges) {
        this.diskSpaceChanges = diskSpaceChanges;
    }

    /**
     * Leaves the wrapped response and status null and every field at its default, checkInterval
     * included, until the setters run.
     */
    public WaitJsonResponse() {
        super(null);
    }

    /**
     * Copies each value through its getter and setter; lists, maps and URL lists stay shared with
     * the source rather than copied. The status is taken by super. A null argument throws a
     * NullPointerException at the first getter call.
     */
    public WaitJsonResponse(final WaitResponseInterface waitResponse) {
        super(waitResponse);
        setDestRevision(waitResponse.getDestRevision());
        // The raw eta from the source is stored, so a source eta of 5000 turns into -1 only when
        // read back through getEta.
        setEta(waitResponse.getEta());
        setCheckInterval(waitResponse.getCheckInterval());
        setChangeLogContentSize(waitResponse.getChangeLogContentSize());
        setChangeLogSize(waitResponse.getChangeLogSize());
        setChangeLogHash(waitResponse.getChangeLogHash());
        setChangeLogUrls(waitResponse.getChangeLogUrls());
        setChangeLogText(waitResponse.getChangeLogText());
        setDiskSpaceChanges(waitResponse.getDiskSpaceChanges());
        setUpdateFlags(waitResponse.getUpdateFlags());
        setRevisionName(waitResponse.getRevisionName());
    }

    @Override
    public int getDestRevision() {
        return this.destRevision;
    }

    /**
     * @return the checkInterval
     */
    @Override
    public long getCheckInterval() {
        return this.checkInterval;
    }

    /**
     * @param checkInterval
     *            the checkInterval to set
     */
    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    @Override
    public int _getJSONRequiredProtocolVersion() {

        return 2;
    }

    public void setDestRevision(int destRevision) {
        this.destRevision = destRevision;
    }

    /**
     * @return the eta
     */
    @Override
    public long getEta() {
        // A stored value of exactly 5000 is reported as -1. For example, setEta(5000) followed by
        // getEta() gives -1, while setEta(4999) gives 4999. The field itself keeps 5000.
        if (this.eta == 5000) {
            return -1;
        }
        return this.eta;
    }

    /**
     * @param eta
     *            the eta to set
     */
    public void setEta(long eta) {
        this.eta = eta;
    }

    /**
     * @return the updateFlags
     */
    @Override
    public List<String> getUpdateFlags() {
        return this.updateFlags;
    }

    /**
     * @param updateFlags
     *            the updateFlags to set
     */
    public void setUpdateFlags(List<String> updateFlags) {
        this.updateFlags = updateFlags;
    }

    /**
     * Raw names as received; only _getUpdateFlags interprets them.
     */
    private List<String> updateFlags = null;

    /**
     * Builds a new HashSet from the stored names on each call. A null list yields an empty set,
     * and duplicate names collapse to one constant.
     */
    public Set<UpdateFlag> _getUpdateFlags() {
        final List<String> updateFlags = this.updateFlags;
        final Set<UpdateFlag> ret = new HashSet<UpdateFlag>();
        if (updateFlags != null) {
            for (final String updateFlag : updateFlags) {
                try {
                    // valueOf throws for undefined names and for null entries; catching Throwable
                    // skips them and continues with the next name.
                    ret.add(UpdateFlag.valueOf(updateFlag));
                } catch (Throwable e) {
                    // unknown flags are skipped
                }
            }
        }
        return ret;
    }

    private String revisionName = null;

    public void setRevisionName(String revisionName) {
        this.revisionName = revisionName;
    }

    @Override
    public String getRevisionName() {
        return this.revisionName;
    }
}
