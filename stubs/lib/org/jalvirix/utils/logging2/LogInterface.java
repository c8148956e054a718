// Replacement of the unavailable utility library: the logger interface.
package org.jalvirix.utils.logging2;

public interface LogInterface {
    void info(String msg);

    void warning(String msg);

    void severe(String msg);

    void finer(String msg);

    /** Logs the stack trace of e. */
    void log(Throwable e);

    /** Logs msg, then the stack trace of e. */
    void exception(String msg, Throwable e);
}
