// Replacement of the unavailable utility library: a "dialog" printed on the console.
package org.jalvirix.console;

import java.io.IOException;

public class ConsoleDialog {

    private static final int      WIDTH = 70;
    private final AbstractConsole console;
    private final String          title;

    public ConsoleDialog(AbstractConsole console, String title) {
        this.console = console;
        this.title = title == null ? "" : title;
    }

    /**
     * On the process's console (standard output if it has none).
     */
    public ConsoleDialog(String title) {
        this(AbstractConsole.newInstance(), title);
    }

    private void print(String line) {
        if (console != null) {
            console.println(line);
        } else {
            System.out.println(line);
        }
    }

    private static String rule(String label) {
        final StringBuilder sb = new StringBuilder("+");
        final int fill = Math.max(2, WIDTH - 2 - label.length());
        for (int i = 0; i < fill / 2; i++) {
            sb.append('-');
        }
        sb.append(label);
        while (sb.length() < WIDTH - 1) {
            sb.append('-');
        }
        return sb.append('+').toString();
    }

    public void start() {
        print(rule(title.isEmpty() ? "" : " " + title + " "));
    }

    public void println(String line) {
        print("| " + (line == null ? "" : line));
    }

    /**
     * Prints each line of a text on its own.
     */
    public void printLines(String text) {
        if (text == null) {
            return;
        }
        for (final String line : text.split("\r\n|\r|\n", -1)) {
            println(line);
        }
    }

    /**
     * Waits for Enter where a user can press it; returns at once elsewhere.
     */
    public void waitToContinue() {
        if (console == null || !console.isInteractive()) {
            return;
        }
        println("Press Enter to continue...");
        try {
            console.readLine();
        } catch (IOException e) {
            // nothing to wait for
        }
    }

    public void end() {
        print(rule(""));
    }
}
