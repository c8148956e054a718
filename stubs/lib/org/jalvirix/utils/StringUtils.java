// Replacement of the unavailable utility library: null-safe string helpers.
package org.jalvirix.utils;

public class StringUtils {
    /** True for null, "" and text of whitespace only. */
    public static boolean isEmpty(final String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(final String s) {
        return !isEmpty(s);
    }

    public static boolean equals(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(final String a, final String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(final String s, final String part) {
        return s != null && part != null && s.contains(part);
    }

    public static boolean containsIgnoreCase(final String s, final String part) {
        return s != null && part != null && s.toLowerCase(java.util.Locale.ROOT).contains(part.toLowerCase(java.util.Locale.ROOT));
    }

    public static String toLowerCaseOrNull(final String s) {
        return s == null ? null : s.toLowerCase(java.util.Locale.ROOT);
    }

    /** Pads s on the left with filler up to length characters. */
    public static String fillPre(final String s, final String filler, final int length) {
        final StringBuilder sb = new StringBuilder(s);
        while (sb.length() < length) {
            sb.insert(0, filler);
        }
        return sb.toString();
    }

    /** Pads s on the right with filler up to length characters. */
    public static String fillPost(final String s, final String filler, final int length) {
        final StringBuilder sb = new StringBuilder(s);
        while (sb.length() < length) {
            sb.append(filler);
        }
        return sb.toString();
    }
}
