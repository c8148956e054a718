// Replacement of the unavailable utility library: the Java version as a number (major * 1000000 + minor * 1000 + update).
package org.jalvirix.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JVMVersion {
    private static final Pattern VERSION = Pattern.compile("^(?:1\\.)?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:_(\\d+))?");

    /** "1.8_31" and "1.8.0_31" give 8000031, "17.0.5" gives 17000005, "17" gives 17000000. */
    public static long parseJavaVersionString(final String version) {
        final Matcher m = VERSION.matcher(version.trim());
        if (!m.find()) {
            throw new IllegalArgumentException("Unknown Java version: " + version);
        }
        final long major = Long.parseLong(m.group(1));
        final long minor = m.group(2) == null ? 0 : Long.parseLong(m.group(2));
        final String update = m.group(4) != null ? m.group(4) : m.group(3);
        return major * 1000000L + minor * 1000L + (update == null ? 0 : Long.parseLong(update));
    }

    public static long get() {
        return parseJavaVersionString(System.getProperty("java.version"));
    }

    public static boolean isMinimum(final long version) {
        return get() >= version;
    }
}
