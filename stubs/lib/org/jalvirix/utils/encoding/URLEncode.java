// Replacement of the unavailable utility library: percent-encoding of URL parameter values.
package org.jalvirix.utils.encoding;

import java.nio.charset.StandardCharsets;

public class URLEncode {
    private static final String UNRESERVED = "-_.!~*'()";

    /** Percent-encodes every UTF-8 byte except the RFC 2396 unreserved characters (letters, digits, -_.!~*'()). */
    public static String encodeRFC2396(final String text) {
        final StringBuilder sb = new StringBuilder();
        for (final byte b : text.getBytes(StandardCharsets.UTF_8)) {
            final char c = (char) (b & 0xFF);
            if (c < 128 && (Character.isLetterOrDigit(c) || UNRESERVED.indexOf(c) >= 0)) {
                sb.append(c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return sb.toString();
    }
}
