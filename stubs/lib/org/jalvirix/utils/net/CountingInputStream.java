// Replacement of the unavailable utility library: input stream that counts the bytes read.
package org.jalvirix.utils.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream {

    private long transfered = 0;

    public CountingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        final int ret = super.read();
        if (ret >= 0) {
            transfered++;
        }
        return ret;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        final int ret = super.read(b, off, len);
        if (ret > 0) {
            transfered += ret;
        }
        return ret;
    }

    @Override
    public long skip(long n) throws IOException {
        final long ret = super.skip(n);
        if (ret > 0) {
            transfered += ret;
        }
        return ret;
    }

    public long transferedBytes() {
        return transfered;
    }
}
