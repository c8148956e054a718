// Replacement of the unavailable utility library: unique increasing ids (time based, unique across runs).
package org.jalvirix.utils;

public class UniqueAlltimeID {
    private static long last = 0;

    /** The current time in milliseconds, or one more than the last id when that is not larger. */
    public static synchronized long next() {
        final long now = System.currentTimeMillis();
        last = now > last ? now : last + 1;
        return last;
    }
}
