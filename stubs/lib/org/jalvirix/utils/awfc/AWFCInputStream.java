// Replacement of the unavailable utility library: reader of the package container (layout: see AWFCOutputStream).
package org.jalvirix.utils.awfc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class AWFCInputStream extends InputStream {
    private final InputStream in;
    private final AWFCUtils   utils;
    private boolean           headerRead;
    private boolean           ended;
    private long              remaining;

    public AWFCInputStream(final InputStream in) {
        this.in = in;
        this.utils = new AWFCUtils(in);
    }

    /** Reads and checks the magic and version once; fails with "Unknown AWFC ..." when the source is no container. */
    public void readAWFCHeader() throws IOException {
        if (headerRead) {
            return;
        }
        final byte[] magic = new byte[AWFCOutputStream.MAGIC.length];
        int done = 0;
        int len;
        while (done < magic.length && (len = in.read(magic, done, magic.length - done)) >= 0) {
            done += len;
        }
        if (done < magic.length || !Arrays.equals(magic, AWFCOutputStream.MAGIC)) {
            throw new IOException("Unknown AWFC header");
        }
        final int version;
        try {
            version = utils.readShort();
        } catch (final EOFException e) {
            throw new IOException("Unknown AWFC header", e);
        }
        if (version != AWFCOutputStream.VERSION) {
            throw new IOException("Unknown AWFC version " + version);
        }
        headerRead = true;
    }

    /** The next entry (the rest of the current one is skipped), null at the end of the container. */
    public AWFCEntry getNextEntry() throws IOException {
        readAWFCHeader();
        if (ended) {
            return null;
        }
        while (remaining > 0) {
            if (skip(remaining) <= 0 && read() < 0) {
                throw new EOFException();
            }
        }
        final int tag = utils.readByte();
        if (tag == AWFCOutputStream.END) {
            ended = true;
            return null;
        } else if (tag != AWFCOutputStream.ENTRY) {
            throw new IOException("Broken AWFC container: entry tag " + tag);
        }
        final String path = utils.readString();
        final boolean file = utils.readByte() == 1;
        final long size = utils.readLong();
        if (size < 0) {
            throw new IOException("Broken AWFC container: size " + size);
        }
        remaining = size;
        return new AWFCEntry(path, size, file);
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        final int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        remaining--;
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        final int ret = in.read(b, off, (int) Math.min(len, remaining));
        if (ret < 0) {
            throw new EOFException();
        }
        remaining -= ret;
        return ret;
    }

    @Override
    public long skip(final long n) throws IOException {
        final long ret = in.skip(Math.min(n, remaining));
        remaining -= ret;
        return ret;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(in.available(), remaining);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
