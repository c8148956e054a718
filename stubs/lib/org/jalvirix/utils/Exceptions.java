// Replacement of the unavailable utility library: Throwable helpers.
package org.jalvirix.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Exceptions {
    /** Adds suppressed to e and returns e, so that callers can write "throw addSuppressed(new X(), e)". */
    public static <T extends Throwable> T addSuppressed(final T e, final Throwable suppressed) {
        if (e != null && suppressed != null && e != suppressed) {
            e.addSuppressed(suppressed);
        }
        return e;
    }

    /** The first throwable of type in the cause chain of e (e included), else null. */
    public static <T extends Throwable> T getInstanceof(Throwable e, final Class<T> type) {
        while (e != null) {
            if (type.isInstance(e)) {
                return type.cast(e);
            }
            if (e.getCause() == e) {
                break;
            }
            e = e.getCause();
        }
        return null;
    }

    @SafeVarargs
    public static boolean containsInstanceOf(final Throwable e, final Class<? extends Throwable>... types) {
        for (final Class<? extends Throwable> type : types) {
            if (getInstanceof(e, type) != null) {
                return true;
            }
        }
        return false;
    }

    public static String getStackTrace(final Throwable e) {
        final StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
