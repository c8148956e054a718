// Replacement of the unavailable utility library: the process's text console.
package org.jalvirix.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Lines go to standard output; answers are read from standard input, and only when a user sits at
 * a terminal (System.console()), so a console without one never blocks.
 */
public abstract class AbstractConsole {

    /** Held while a console dialog prints, so dialogs do not interleave. */
    public static final Object LOCK = new Object();

    /**
     * @return the console, or null if the process has no standard output
     */
    public static AbstractConsole newInstance() {
        final PrintStream out = System.out;
        if (out == null) {
            return null;
        }
        return new AbstractConsole() {
            @Override
            public void println(String line) {
                System.out.println(line);
            }

            @Override
            public boolean isInteractive() {
                return System.console() != null;
            }

            @Override
            public String readLine() throws IOException {
                if (!isInteractive()) {
                    return null;
                }
                // not closed: it wraps System.in
                return new BufferedReader(new InputStreamReader(System.in)).readLine();
            }
        };
    }

    public abstract void println(String line);

    /**
     * True if a user can answer on this console.
     */
    public abstract boolean isInteractive();

    /**
     * @return the next line typed, null at the end of input or if no user can answer
     */
    public abstract String readLine() throws IOException;
}
