// Replacement of the unavailable utility library: a named logger that prints one line per call to System.err.
package org.jalvirix.utils.logging2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogSource implements LogInterface {
    private final String name;

    public LogSource(final String name) {
        this.name = name;
    }

    protected void print(final String level, final String msg) {
        final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        System.err.println(time + " " + level + " [" + name + "] " + msg);
    }

    @Override
    public void info(final String msg) {
        print("INFO", msg);
    }

    @Override
    public void warning(final String msg) {
        print("WARNING", msg);
    }

    @Override
    public void severe(final String msg) {
        print("SEVERE", msg);
    }

    @Override
    public void finer(final String msg) {
        print("FINER", msg);
    }

    @Override
    public void log(final Throwable e) {
        final StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        print("SEVERE", sw.toString().trim());
    }

    @Override
    public void exception(final String msg, final Throwable e) {
        print("SEVERE", msg);
        log(e);
    }
}
