// Replacement of the unavailable utility library: the global logging entry, one process-wide default logger.
package org.jalvirix.loggingv3;

import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.LogSource;

public class LogV3 {
    private static final LogV3  INSTANCE = new LogV3();
    private final LogInterface defaultLogger = new LogSource("default");

    public static LogV3 I() {
        return INSTANCE;
    }

    public static LogInterface defaultLogger() {
        return INSTANCE.getDefaultLogger();
    }

    public LogInterface getDefaultLogger() {
        return defaultLogger;
    }
}
