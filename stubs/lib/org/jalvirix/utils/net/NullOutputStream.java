// Replacement of the unavailable utility library: output stream that discards everything.
package org.jalvirix.utils.net;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
