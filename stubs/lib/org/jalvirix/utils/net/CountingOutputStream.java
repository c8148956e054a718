// Replacement of the unavailable utility library: output stream that counts the bytes written.
package org.jalvirix.utils.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {

    private long transfered = 0;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        transfered++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        transfered += len;
    }

    public long transferedBytes() {
        return transfered;
    }
}
