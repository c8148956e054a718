// Replacement of the unavailable utility library: standard Base64 (hands on to java.util.Base64).
package org.jalvirix.utils.encoding;

public class Base64 {
    public static String encodeToString(final byte[] bytes) {
        return encodeToString(bytes, false);
    }

    /** lineBreaks: break the text into lines of 76 characters (MIME); false gives one line. */
    public static String encodeToString(final byte[] bytes, final boolean lineBreaks) {
        return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(bytes);
    }

    /** Decodes standard Base64; line breaks and other characters outside the alphabet are skipped. */
    public static byte[] decode(final String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
