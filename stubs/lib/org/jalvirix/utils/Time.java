// Replacement of the unavailable utility library: a monotonic millisecond clock.
package org.jalvirix.utils;

public class Time {
    /** Milliseconds from System.nanoTime: unaffected by changes of the wall clock. */
    public static long systemIndependentCurrentJVMTimeMillis() {
        return System.nanoTime() / 1000000L;
    }
}
