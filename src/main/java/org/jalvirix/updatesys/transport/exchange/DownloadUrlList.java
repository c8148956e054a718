/*
 * A list of download mirrors. It can be built from plain locations, copied with a suffix added to
 * each URL, or parsed from "priority,url" strings, which is the same form that
 * DownloadMirror.toString produces.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.utils.StringUtils;

public class DownloadUrlList extends ArrayList<DownloadMirror> {
    private static final long serialVersionUID = 1L;

    /**
     * Each non-null location becomes a mirror with priority 100, and null entries are skipped. A
     * null list throws NullPointerException when the loop starts.
     */
    public static DownloadUrlList create(final List<String> downloadLocations) {
        final DownloadUrlList ret = new DownloadUrlList();
        for (final String s : downloadLocations) {
            if (s != null) {
                ret.add(new DownloadMirror(100, s));
            }
        }
        return ret;
    }

    @Override
    public DownloadUrlList clone() {
        // A null suffix takes the branch that does not append anything, so this is a plain copy.
        return clone(null);
    }

    /**
     * @param append
     * @return
     */
    public DownloadUrlList clone(final String append) {
        // Creates new DownloadMirror objects, so the copy shares no mirror instances with this
        // list. Mirrors with a null URL are dropped, and getPriority clamps negative priorities to
        // 0. With append "/file.zip", a mirror "base" with priority 50 becomes "base/file.zip"
        // with priority 50.
        final DownloadUrlList ret = new DownloadUrlList();
        if (StringUtils.isEmpty(append)) {
            for (final DownloadMirror downloadMirror : this) {
                if (downloadMirror.getUrl() != null) {
                    ret.add(new DownloadMirror(downloadMirror.getPriority(), downloadMirror.getUrl()));
                }
            }
        } else {
            for (final DownloadMirror downloadMirror : this) {
                if (downloadMirror.getUrl() != null) {
                    ret.add(new DownloadMirror(downloadMirror.getPriority(), downloadMirror.getUrl() + append));
                }
            }
        }
        return ret;
    }

    /**
     * @param parts
     * @return
     * @throws MalformedURLException
     * @throws NumberFormatException
     */
    public static DownloadUrlList parse(final String[] parts) throws NumberFormatException, MalformedURLException {
        final DownloadUrlList ret = new DownloadUrlList();
        for (final String s : parts) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            // Splits at the first comma, so later commas stay in the URL: "50,a,b" gives priority
            // 50 and URL "a,b". An entry with no comma gives i = -1, and substring(0, -1) then
            // throws StringIndexOutOfBoundsException. A priority that is not a number throws
            // NumberFormatException.
            final int i = s.indexOf(",");
            ret.add(new DownloadMirror(Integer.parseInt(s.substring(0, i)), s.substring(i + 1)));
        }
        return ret;
    }

}
