// Replacement of the unavailable utility library: comparisons for Comparators.
package org.jalvirix.utils;

public class CompareUtils {
    public static int compare(final long a, final long b) {
        return Long.compare(a, b);
    }

    /** null sorts first. */
    public static int compare(final String a, final String b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return a.compareTo(b);
    }
}
