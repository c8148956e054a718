// Replacement of the unavailable utility library: the primitives of the package container format (big endian).
package org.jalvirix.utils.awfc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class AWFCUtils {
    private final InputStream  in;
    private final OutputStream out;

    public AWFCUtils(final InputStream in) {
        this.in = in;
        this.out = null;
    }

    public AWFCUtils(final OutputStream out) {
        this.in = null;
        this.out = out;
    }

    public void writeShort(final int value) throws IOException {
        out.write(value >>> 8 & 0xFF);
        out.write(value & 0xFF);
    }

    public int readShort() throws IOException {
        return readByte() << 8 | readByte();
    }

    public void writeLong(final long value) throws IOException {
        for (int shift = 56; shift >= 0; shift -= 8) {
            out.write((int) (value >>> shift) & 0xFF);
        }
    }

    public long readLong() throws IOException {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | readByte();
        }
        return value;
    }

    /** 2-byte length, then the UTF-8 bytes. */
    public void writeString(final String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0xFFFF) {
            throw new IOException("String too long: " + bytes.length + " bytes");
        }
        writeShort(bytes.length);
        out.write(bytes);
    }

    public String readString() throws IOException {
        final byte[] bytes = new byte[readShort()];
        int done = 0;
        while (done < bytes.length) {
            final int len = in.read(bytes, done, bytes.length - done);
            if (len < 0) {
                throw new EOFException();
            }
            done += len;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** One byte, 0..255; EOFException at the end of the stream. */
    public int readByte() throws IOException {
        final int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
