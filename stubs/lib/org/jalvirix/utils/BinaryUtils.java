// Replacement of the unavailable utility library: byte array helpers.
package org.jalvirix.utils;

import java.io.ByteArrayOutputStream;

public class BinaryUtils {
    public static byte[] mergeArrays(final byte[]... arrays) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (final byte[] a : arrays) {
            bos.write(a, 0, a.length);
        }
        return bos.toByteArray();
    }
}
