// Replacement of the unavailable utility library: writer of the package container.
package org.jalvirix.utils.awfc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Layout: the magic "AWFC", a 2-byte version (1); then per entry the byte 1, the path (AWFCUtils string), the byte 1
 * for a file or 0 for a folder, the 8-byte size, and that many content bytes; at the end the byte 0.
 */
public class AWFCOutputStream extends OutputStream {
    static final byte[] MAGIC   = { 'A', 'W', 'F', 'C' };
    static final int    VERSION = 1;
    static final int    ENTRY   = 1;
    static final int    END     = 0;

    private final OutputStream out;
    private final AWFCUtils    utils;
    private AWFCEntry          current;
    private long               written;
    private boolean            headerWritten;
    private boolean            closed;

    public AWFCOutputStream(final OutputStream out) {
        this.out = out;
        this.utils = new AWFCUtils(out);
    }

    private void writeHeader() throws IOException {
        if (!headerWritten) {
            headerWritten = true;
            out.write(MAGIC);
            utils.writeShort(VERSION);
        }
    }

    public void putNextEntry(final AWFCEntry entry) throws IOException {
        writeHeader();
        if (current != null) {
            closeEntry();
        }
        out.write(ENTRY);
        utils.writeString(entry.getPath());
        out.write(entry.isFile() ? 1 : 0);
        utils.writeLong(entry.getSize());
        current = entry;
        written = 0;
    }

    /** Ends the current entry; fails when fewer bytes than its size were written. */
    public void closeEntry() throws IOException {
        if (current != null && written != current.getSize()) {
            throw new IOException("Entry " + current.getPath() + ": " + written + " bytes written, " + current.getSize() + " announced");
        }
        current = null;
    }

    @Override
    public void write(final int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        if (current == null || written + len > current.getSize()) {
            throw new IOException("Write beyond the current entry's size");
        }
        out.write(b, off, len);
        written += len;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /** Ends the current entry, writes the end marker and closes the target. */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            writeHeader();
            closeEntry();
            out.write(END);
        } finally {
            out.close();
        }
    }
}
