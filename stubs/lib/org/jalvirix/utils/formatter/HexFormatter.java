// Replacement of the unavailable utility library: bytes as lower case hex text.
package org.jalvirix.utils.formatter;

public class HexFormatter {
    public static String byteArrayToHex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
