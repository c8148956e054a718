package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.PackageJsonResponse;

/**
 * The PackageResponse class represents the URL to the newest sign's package
 * file and the URL to the sign's changelog.
 * 
 *
 */
public class PackageResponse extends ServerResponse implements PackageResponseInterface {
    /**
     * The program's revision of the package file
     */
    private final int destRevision;
    /**
     * The package file's hash
     */
    private final String packageHash;
    /**
     * The packages filesize
     */
    private final long packageSize;
    /**
     * The packages decompresssize
     */
    private final long packageContentSize;
    private final boolean packageEncrypted;
    /**
     * The direct download URLs to the package file
     */
    private final DownloadUrlList packageUrls;

    /**
     * The changelog file's hash
     */
    private String changeLogHash = null;
    /**
     * The changelog's filesize
     */
    private long changeLogSize = -1;
    /**
     * The changelog's decompress size
     */
    private long changeLogContentSize = -1;
    /**
     * The URLs to the package's changelog
     */
    private DownloadUrlList changeLogURLs = null;
    private String changelogText;

    @Override
    public Map<String, DiskSpaceChanges> getDiskSpaceChanges() {
        return null;
    }

    @Override
    public String getChangeLogText() {
        return changelogText;
    }

    /**
     * Creates a new PackageReponse
     * 
     * @param destRevision
     *            the program's revision of the package file.
     * @param hash
     *            the package file's hash
     * @param size
     *            the packages filesize
     * @param contentSize
     *            the packages decompress size
     * @param packageEncrypted
     *            whether the package is encrypted
     * @param packageUrls
     *            the direct download URLs to the package file
     */
    public PackageResponse(final int destRevision, final String hash, final long size, final long contentSize, boolean packageEncrypted, final DownloadUrlList packageUrls) {
        super(ResponseStatus.URL);
        this.destRevision = destRevision;
        this.packageHash = hash;
        this.packageSize = size;
        this.packageContentSize = contentSize;
        this.packageEncrypted = packageEncrypted;
        this.packageUrls = packageUrls;
    }

    public PackageResponse(final String[] lines) throws NumberFormatException, MalformedURLException {
        super(ResponseStatus.URL);
        this.destRevision = Integer.parseInt(lines[1]);
        this.packageHash = lines[2];
        this.packageSize = Long.parseLong(lines[3]);
        this.packageContentSize = Long.parseLong(lines[4]);
        int parseIndex = 5;
        if (!"0".equals(lines[parseIndex]) && !"1".equals(lines[parseIndex])) {

            final String[] changeLogInfos = lines[parseIndex++].split(";");
            setChangeLog(changeLogInfos[0], Long.parseLong(changeLogInfos[1]), Long.parseLong(changeLogInfos[2]), DownloadUrlList.parse(Arrays.copyOfRange(changeLogInfos, 3, changeLogInfos.length)));
        }

        this.packageEncrypted = "1".equals(lines[parseIndex++]);

        this.packageUrls = DownloadUrlList.parse(Arrays.copyOfRange(lines, parseIndex++, lines.length));

    }

    /**
     * Returns the changelog's decompress size
     */
    @Override
    public long getChangeLogContentSize() {
        return this.changeLogContentSize;
    }

    /**
     * Returns the changelog file's hash
     */
    @Override
    public String getChangeLogHash() {
        return this.changeLogHash;
    }

    /**
     * Returns the changelog's filesize
     */
    @Override
    public long getChangeLogSize() {
        return this.changeLogSize;
    }

    /**
     * Returns the URLs to the package's changelog. The changelog is optional so
     * null or size()==0 is possible
     */
    @Override
    public DownloadUrlList getChangeLogUrls() {
        return this.changeLogURLs;
    }

    /**
     * Returns the packages content size
     */
    @Override
    public long getContentSize() {
        return this.packageContentSize;
    }

    /**
     * Returns the program's revision of the package file. This number can be
     * bigger than the current revision which allows to skip several versions.
     */
    @Override
    public int getDestRevision() {
        return this.destRevision;
    }

    @Override
    public Object[] getFields() {
        if (this.changeLogURLs != null && this.changeLogURLs.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            sb.append(this.changeLogHash);
            sb.append(";");
            sb.append(this.changeLogSize);
            sb.append(";");
            sb.append(this.changeLogContentSize);
            for (final DownloadMirror changeLogMirror : this.changeLogURLs) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(changeLogMirror.toString());
            }
            return new Object[] { this.destRevision, this.packageHash, this.packageSize, this.packageContentSize, sb.toString(), this.packageEncrypted, this.packageUrls };
        } else {

            return new Object[] { this.destRevision, this.packageHash, this.packageSize, this.packageContentSize, this.packageEncrypted, this.packageUrls };
        }

    }

    /**
     * Returns the package file's hash
     */
    @Override
    public String getHash() {
        return this.packageHash;
    }

    /**
     * Returns the packages filesize
     */
    @Override
    public long getSize() {
        return this.packageSize;
    }

    /**
     * Returns the direct download URLs to the package file
     */
    @Override
    public DownloadUrlList getUrls() {
        return this.packageUrls;
    }

    /**
     * Is this update package encrypted?
     */
    @Override
    public boolean isEncrypted() {
        return this.packageEncrypted;
    }

    /**
     * Sets the URLs to the package's changelog. The changelog is optional so
     * this is an optional call
     */
    public void setChangeLog(final String hash, final long size, final long contentSize, final DownloadUrlList changeLogURLs) {
        if (changeLogURLs != null && changeLogURLs.size() > 0) {
            this.changeLogURLs = changeLogURLs;
            this.changeLogHash = hash;
            this.changeLogSize = size;
            this.changeLogContentSize = contentSize;
        } else {
            this.changeLogURLs = null;
            this.changeLogHash = null;
            this.changeLogSize = -1;
            this.changeLogContentSize = -1;
        }
    }

    @Override
    public void setChangeLogText(final String txt) {
        this.changelogText = txt;
    }

    @Override
    public List<String> getUpdateFlags() {
        return null;
    }

    @Override
    public long getDownloadID() {
        return -1;
    }

    @Override
    public String getRevisionName() {
        return null;
    }

    @Override
    public PackageJsonResponse toJsonVariant() {
        return new PackageJsonResponse(this);
    }

}
