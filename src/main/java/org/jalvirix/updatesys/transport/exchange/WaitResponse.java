/*
 * Represents a server reply that tells the client to wait: target revision, check interval, eta
 * and an optional changelog. It is built either from values or from parsed protocol lines.
 * getFields returns the fields in the same order the line parser reads them, with the changelog
 * packed into one semicolon-joined field "hash;size;contentSize;mirror;...". changeLogURLsBackup
 * keeps a separate copy of the mirror list from setChangeLog, so resetChangeLogUrls can restore
 * it. Disk space, update flags and revision name return null.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.WaitJsonResponse;

public class WaitResponse extends ServerResponse implements WaitResponseInterface {
    private final int           destRevision;
    private final long          checkInterval;
    private final long          eta;

    private String              changeLogHash        = null;

    private long                changeLogSize        = -1;

    private long                changeLogContentSize = -1;

    private DownloadUrlList     changeLogURLs        = null;
    /**
     * Copy of the mirrors from the last setChangeLog call; resetChangeLogUrls rebuilds
     * changeLogURLs from it.
     */
    private final DownloadUrlList changeLogURLsBackup  = new DownloadUrlList();
    private String              changelogText;

    /**
     * Always null; wait responses carry no disk space data.
     */
    public Map<String, DiskSpaceChanges> getDiskSpaceChanges() {
        return null;
    }

    /**
     * this is the changelog text send by the server
     *
     * @see ServerResponse#getChangeLogText()
     */
    public String getChangeLogText() {
        return changelogText;
    }

    public WaitResponse(int destRevision, long checkInterval, final long eta) {
        super(ResponseStatus.WAIT);
        this.destRevision = destRevision;
        this.checkInterval = checkInterval;
        this.eta = eta;
    }

    /**
     * lines[0] is not read; lines[1..3] are revision, interval and eta. An optional lines[4] such
     * as "h;500;2000;m1;m2" gives hash h, size 500, content size 2000 and mirrors m1, m2. Fewer
     * than four lines throws ArrayIndexOutOfBoundsException.
     */
    public WaitResponse(String[] lines) throws NumberFormatException, MalformedURLException {
        super(ResponseStatus.WAIT);
        destRevision = Integer.parseInt(lines[1]);
        checkInterval = Long.parseLong(lines[2]);
        eta = Long.parseLong(lines[3]);
        if (lines.length >= 5) {
            final String[] changeLogInfos = lines[4].split(";");
            setChangeLog(changeLogInfos[0], Long.parseLong(changeLogInfos[1]), Long.parseLong(changeLogInfos[2]), DownloadUrlList.parse(Arrays.copyOfRange(changeLogInfos, 3, changeLogInfos.length)));
        }
    }

    public long getChangeLogContentSize() {
        return changeLogContentSize;
    }

    public String getChangeLogHash() {
        return changeLogHash;
    }

    public long getChangeLogSize() {
        return changeLogSize;
    }

    public DownloadUrlList getChangeLogUrls() {
        return changeLogURLs;
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public int getDestRevision() {
        return destRevision;
    }

    public long getEta() {
        // A stored eta of 5000 is reported as -1, while getFields still writes the raw value.
        if (eta == 5000) {
            return -1;
        }
        return eta;
    }

    public Object[] getFields() {
        // The changelog field is emitted only when mirrors exist, which matches the optional fifth
        // line the parsing constructor reads.
        if (changeLogURLs != null && changeLogURLs.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            sb.append(changeLogHash);
            sb.append(";");
            sb.append(changeLogSize);
            sb.append(";");
            sb.append(changeLogContentSize);
            for (final DownloadMirror changeLogMirror : changeLogURLs) {
                // sb already holds the size fields here, so every mirror is preceded by a
                // separator.
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(changeLogMirror.toString());
            }
            return new Object[] { destRevision, checkInterval, eta, sb.toString() };
        } else {
            return new Object[] { destRevision, checkInterval, eta };
        }
    }

    public void resetChangeLogUrls() {
        // A fresh list is built each time so callers never share the backup; if the backup is
        // empty, the current list is left as it is.
        final DownloadUrlList tmp = new DownloadUrlList();
        tmp.addAll(changeLogURLsBackup);
        if (tmp.size() > 0) {
            changeLogURLs = tmp;
        }
    }

    public void setChangeLog(String hash, long size, long contentSize, DownloadUrlList urls) {
        // The backup is cleared first so stale mirrors never survive. Null or empty urls reset
        // every changelog field to null or -1 and drop the given hash and sizes.
        changeLogURLsBackup.clear();
        if (urls != null && urls.size() > 0) {
            changeLogURLs = urls;
            changeLogURLsBackup.addAll(changeLogURLs);
            changeLogHash = hash;
            changeLogSize = size;
            changeLogContentSize = contentSize;
        } else {
            changeLogURLs = null;
            changeLogHash = null;
            changeLogSize = -1;
            changeLogContentSize = -1;
        }
    }

    /**
     * sets the changelog text to a WaitResponse
     */
    public void setChangeLogText(String txt) {
        changelogText = txt;
    }

    public java.util.List<String> getUpdateFlags() {
        // not supported, keeps the class compatible to the update response
        return null;
    }

    public String getRevisionName() {
        return null;
    }

    @Override
    public WaitJsonResponse toJsonVariant() {
        // The JSON variant is built from this object's current state.
        return new WaitJsonResponse(this);
    }

}
