/*
 * Wraps a throwable so it can be logged as ignored; logTo does nothing when the logger is null.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.utils.logging2.LogInterface;

public class LogAndIgnoreException extends Exception {

    public LogAndIgnoreException(Throwable e) {
        super(e);
    }

    public static void logTo(Throwable e, LogInterface logger) {
        if (logger != null) {
            logger.log(new LogAndIgnoreException(e));
        }
    }

}
