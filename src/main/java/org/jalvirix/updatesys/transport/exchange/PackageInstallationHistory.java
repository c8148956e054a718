/*
 * Records package and installation events as one-character markers and turns event sequences into
 * per-event counts. write emits a constant's marker bytes. The public read consumes a stream one
 * byte at a time and counts each constant in a LinkedHashMap, in first-seen order. The two convert
 * methods move such counts to and from a text form like "3-d_1-f" (three PACKAGE_DOWNLOAD, one
 * PACKAGE_FINISH).
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jalvirix.utils.Regex;
import org.jalvirix.utils.logging2.LogInterface;

public enum PackageInstallationHistory {
    PACKAGE_DOWNLOAD("d"),
    PACKAGE_INTERRUPTED("i"),
    PACKAGE_EXCEPTION("x"),
    PACKAGE_FINISH("f"),
    INSTALLATION_START("S"),
    INSTALLATION_FINISH("F"),
    INSTALLATION_INTERRUPTED("I"),
    INSTALLATION_EXCEPTION("X"),
    /**
     * UNKNOWN writes nothing and returns 0, so it never appears in a stream built through write;
     * it only results from unmatched input.
     */
    UNKNOWN("U") {
        @Override
        public int write(final OutputStream os) throws IOException {
            return 0;
        }
    };
    private final byte[] bytes;
    private final String marker;

    PackageInstallationHistory(final String marker) {
        this.marker = marker;
        // For these ASCII letters, bytes has length one in ASCII-compatible charsets, which
        // matches the one-byte reads below.
        this.bytes = marker.getBytes();
    }

    public int write(final OutputStream os) throws IOException {
        if (bytes != null) {
            os.write(bytes);
            return bytes.length;
        }
        return 0;
    }

    /**
     * Returns null at end of stream and UNKNOWN for any byte that matches no marker. Markers are
     * case-sensitive, so "i" and "I" are different events.
     */
    private static PackageInstallationHistory read(final LogInterface logger, final InputStream is) throws IOException {
        final byte[] buf = new byte[1];
        final int read = is.read(buf);
        if (read == -1) {
            return null;
        }
        try {
            for (final PackageInstallationHistory marker : values()) {
                if (Arrays.equals(marker.bytes, buf)) {
                    return marker;
                }
            }
        } catch (final IllegalArgumentException e) {
            if (logger != null) {
                logger.log(e);
            }
        }
        return UNKNOWN;
    }

    /**
     * Entries are joined in map iteration order, e.g. {PACKAGE_DOWNLOAD=3, PACKAGE_FINISH=1}
     * becomes "3-d_1-f". A null or empty map gives null rather than an empty string.
     */
    public static String convert(final Map<PackageInstallationHistory, Long> history) {
        if (history != null && history.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            for (final Map.Entry<PackageInstallationHistory, Long> entry : history.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("_");
                }
                sb.append(entry.getValue());
                sb.append("-");
                sb.append(entry.getKey().marker);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * At end of stream the map is returned, empty rather than null if nothing was read. On an
     * IOException, throwException decides: true rethrows it; false logs it when a logger is given
     * and returns the counts gathered so far.
     */
    public static Map<PackageInstallationHistory, Long> read(final LogInterface logger, final boolean throwException, final InputStream is) throws IOException {
        final Map<PackageInstallationHistory, Long> ret = new LinkedHashMap<PackageInstallationHistory, Long>();
        try {
            while (true) {
                final PackageInstallationHistory entry = read(logger, is);
                if (entry == null) {
                    return ret;
                }
                final Long counter = ret.get(entry);
                if (counter == null) {
                    ret.put(entry, 1l);
                } else {
                    ret.put(entry, counter + 1);
                }
            }
        } catch (final IOException e) {
            if (throwException) {
                throw e;
            } else if (logger != null) {
                logger.log(e);
            }
        }
        return ret;
    }

    public static Map<PackageInstallationHistory, Long> convert(final String string) {
        final Map<PackageInstallationHistory, Long> ret = new LinkedHashMap<PackageInstallationHistory, Long>();
        // Each match gives the count in match[0] and the marker in match[1]. A marker that equals
        // no constant, such as "dx", is counted under UNKNOWN. Repeated markers add up, so
        // "2-d_3-d" yields PACKAGE_DOWNLOAD=5. A count too large for a long makes parseLong throw
        // NumberFormatException.
        final String[][] matches = new Regex(string, "(\\d+)-([a-z0-9A-Z]+)").getMatches();
        if (matches != null && matches.length > 0) {
            for (final String[] match : matches) {
                PackageInstallationHistory entry = UNKNOWN;
                for (final PackageInstallationHistory marker : values()) {
                    if (marker.marker.equals(match[1])) {
                        entry = marker;
                    }
                }
                final Long counter = ret.get(entry);
                if (counter == null) {
                    ret.put(entry, Long.parseLong(match[0]));
                } else {
                    ret.put(entry, counter + Long.parseLong(match[0]));
                }
            }
            if (ret.size() > 0) {
                return ret;
            }
        }
        // Input with no matches gives null, unlike the stream reader, which returns an empty map.
        return null;
    }
}
