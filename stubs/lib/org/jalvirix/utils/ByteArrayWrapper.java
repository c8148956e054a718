// Replacement of the unavailable utility library: a byte array slice usable as a hash key (equal by content).
package org.jalvirix.utils;

import java.util.Arrays;

public class ByteArrayWrapper {
    private final byte[] bytes;
    private final int    offset;
    private final int    length;
    private final int    hashCode;

    /** clone: copy the slice instead of keeping the caller's array; hashCode: the hash this key reports. */
    public ByteArrayWrapper(final byte[] bytes, final int offset, final int length, final boolean clone, final int hashCode) {
        this.bytes = clone ? Arrays.copyOfRange(bytes, offset, offset + length) : bytes;
        this.offset = clone ? 0 : offset;
        this.length = length;
        this.hashCode = hashCode;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ByteArrayWrapper)) {
            return false;
        }
        final ByteArrayWrapper o = (ByteArrayWrapper) obj;
        return Arrays.equals(bytes, offset, offset + length, o.bytes, o.offset, o.offset + o.length);
    }
}
