package org.fenreto.logging;

import org.jalvirix.utils.logging2.LogSink;
import org.jalvirix.utils.logging2.LogSource;

/**
 * Hands out named loggers. They print at once, so there is nothing buffered to flush.
 */
public class LogController {
    private static final LogController INSTANCE = new LogController();

    public static LogController getInstance() {
        return INSTANCE;
    }

    public LogSource getLogger(String name) {
        return new LogSource(name);
    }

    public void flushSinks(LogSink.FLUSH flush) {
        System.err.flush();
        System.out.flush();
    }
}
