// Replacement of the unavailable utility library: log sink; FLUSH tells how hard a flush is.
package org.jalvirix.utils.logging2;

public class LogSink {
    public enum FLUSH {
        /** Flush now, whatever is buffered. */
        FORCE
    }
}
