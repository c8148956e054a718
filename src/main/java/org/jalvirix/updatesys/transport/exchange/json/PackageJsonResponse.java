/*
 * Carries a full update package description: hash, sizes, encryption flag and download URLs for
 * the package, a matching set for the change log, disk space changes keyed by string, update flag
 * names, a revision name and a download ID, plus the base status and timestamp. It is filled
 * either by the copy constructor from a PackageResponseInterface or field by field through setters
 * after the no-argument constructor. Flags are kept as raw strings, so names that UpdateFlag does
 * not define are kept as they came. _getUpdateFlags turns them into a set of enum constants on
 * demand.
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
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;

public class PackageJsonResponse extends ServerJsonResponse implements PackageResponseInterface {
    public static final TypeRef<PackageJsonResponse> TYPEREF = new TypeRef<PackageJsonResponse>() {
                                                         };
    /**
     * Starts at -1; only setDestRevision or the copy constructor changes it.
     */
    private int destRevision = -1;

    @Override
    public int getDestRevision() {
        return this.destRevision;
    }

    public void setDestRevision(int destRevision) {
        this.destRevision = destRevision;
    }

    /**
     * @return the hash
     */
    @Override
    public String getHash() {
        return this.hash;
    }

    /**
     * @param hash
     *            the hash to set
     */
    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * @return the size
     */
    @Override
    public long getSize() {
        return this.size;
    }

    /**
     * @param size
     *            the size to set
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @return the contentSize
     */
    @Override
    public long getContentSize() {
        return this.contentSize;
    }

    /**
     * @param contentSize
     *            the contentSize to set
     */
    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    /**
     * @return the encrypted
     */
    @Override
    public boolean isEncrypted() {
        return this.encrypted;
    }

    /**
     * @param encrypted
     *            the encrypted to set
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * @return the urls
     */
    @Override
    public DownloadUrlList getUrls() {
        return this.urls;
    }

    /**
     * @param urls
     *            the urls to set
     */
    public void setUrls(DownloadUrlList urls) {
        this.urls = urls;
    }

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
     * @return the changeLogText
     */
    @Override
    public String getChangeLogText() {
        return this.changeLogText;
    }

    /**
     * @param changelogText
     *            the changeLogText to set
     */
    @Override
    public void setChangeLogText(String changelogText) {
        this.changeLogText = changelogText;
    }

    /**
     * Numeric fields start at -1, the flag at false and references at null; a response keeps these
     * values for anything no setter touched.
     */
    private String       hash               = null;
    private long         size               = -1;
    private long         contentSize        = -1;
    private boolean      encrypted          = false;
    private DownloadUrlList urls               = null;
    /**
     * The change log has its own hash, sizes and URLs, kept apart from the package values above
     * and set independently of them.
     */
    private String       changeLogHash      = null;
    private long         changeLogSize      = -1;
    private long         changeLogContentSize      = -1;
    private DownloadUrlList changeLogUrls      = null;
    private String       changeLogText      = null;
    /**
     * Stored by reference as passed to the setter, so later changes to the caller's map are
     * visible here.
     */
    private Map<String, DiskSpaceChanges> diskSpaceChanges = null;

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
     * Leaves the wrapped response and status null and every field at its default until the setters
     * run.
     */
    public PackageJsonResponse() {
        super(null);
    }

    /**
     * Copies each value from the source through its getter and the matching setter. Scalars become
     * a snapshot, while lists, maps and URL lists stay shared with the source. A null argument
     * throws a NullPointerException at the first getter call after super.
     */
    public PackageJsonResponse(final PackageResponseInterface packageResponse) {
        super(packageResponse);
        setStatus(packageResponse.getStatus());
        setDestRevision(packageResponse.getDestRevision());
        setHash(packageResponse.getHash());
        setSize(packageResponse.getSize());
        setContentSize(packageResponse.getContentSize());
        setEncrypted(packageResponse.isEncrypted());
        setUrls(packageResponse.getUrls());
        setChangeLogContentSize(packageResponse.getChangeLogContentSize());
        setChangeLogSize(packageResponse.getChangeLogSize());
        setChangeLogHash(packageResponse.getChangeLogHash());
        setChangeLogUrls(packageResponse.getChangeLogUrls());
        setChangeLogText(packageResponse.getChangeLogText());
        setDiskSpaceChanges(packageResponse.getDiskSpaceChanges());
        setUpdateFlags(packageResponse.getUpdateFlags());
        setRevisionName(packageResponse.getRevisionName());
        setDownloadID(packageResponse.getDownloadID());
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
     * Converts the stored names to enum constants on each call and returns a new HashSet, so
     * changing the result does not alter updateFlags. For example, a list holding one defined flag
     * name twice plus one undefined name yields a set with one element.
     */
    public Set<UpdateFlag> _getUpdateFlags() {
        // Reads the field once into a local, so the null check and the loop work on the same list
        // even if setUpdateFlags runs in between.
        final List<String> updateFlags = this.updateFlags;
        final Set<UpdateFlag> ret = new HashSet<UpdateFlag>();
        // A null list gives an empty set rather than null.
        if (updateFlags != null) {
            for (final String updateFlag : updateFlags) {
                // valueOf throws for names that are not constants and for null entries; catching
                // Throwable drops both and keeps the loop going.
                try {
                    ret.add(UpdateFlag.valueOf(updateFlag));
                } catch (Throwable e) {
                    // unknown flags are skipped
                }
            }
        }
        return ret;
    }

    private String revisionName = null;

    /**
     * @param revisionName
     *            the revisionName to set
     */
    public void setRevisionName(String revisionName) {
        this.revisionName = revisionName;
    }

    /**
     * @return the revisionName
     */
    @Override
    public String getRevisionName() {
        return this.revisionName;
    }

    @Override
    public int _getJSONRequiredProtocolVersion() {
        return 2;
    }

    /**
     * -1 until set by the copy constructor or setDownloadID.
     */
    private long downloadID = -1;

    @Override
    public long getDownloadID() {
        return this.downloadID;
    }

    public void setDownloadID(long downloadID) {
        this.downloadID = downloadID;
    }
}
