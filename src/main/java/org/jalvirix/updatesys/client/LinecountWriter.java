/*
 * BufferedWriter with a line counter that only incLines advances. Neither write nor newLine
 * changes the counter, so FileList calls incLines after each entry's newLine.
 */
package org.jalvirix.updatesys.client;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class LinecountWriter extends BufferedWriter {
    private int                lines;
    private final String       newline = System.getProperty("line.separator");

    @Override
    public void write(String str) throws IOException {
        super.write(str);
    }

    public LinecountWriter(OutputStreamWriter outputStreamWriter) {
        super(outputStreamWriter);

        lines = 0;

    }

    public int getLines() {
        return lines;
    }

    public void incLines() {
        this.lines++;
    }
}
