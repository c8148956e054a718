// Replacement of the unavailable utility library: human readable byte counts.
package org.jalvirix.utils.formatter;

import java.util.Locale;

public class SizeFormatter {
    private static final String[] UNITS = { "B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB" };

    /** e.g. 512 -> "512 B", 1258291 -> "1.20 MiB"; negative counts keep their sign. */
    public static String formatBytes(final long bytes) {
        double value = Math.abs((double) bytes);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        final String sign = bytes < 0 ? "-" : "";
        return unit == 0 ? bytes + " B" : sign + String.format(Locale.ROOT, "%.2f %s", value, UNITS[unit]);
    }
}
