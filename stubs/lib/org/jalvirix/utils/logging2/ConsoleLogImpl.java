// Replacement of the unavailable utility library: the console logger (one line per call on System.err).
package org.jalvirix.utils.logging2;

public class ConsoleLogImpl extends LogSource {
    public ConsoleLogImpl() {
        super("console");
    }
}
