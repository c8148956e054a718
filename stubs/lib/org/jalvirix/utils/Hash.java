// Replacement of the unavailable utility library: hashes as lower case hex text.
package org.jalvirix.utils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jalvirix.utils.formatter.HexFormatter;

public class Hash {
    public static String getSHA256(final String text) {
        try {
            return HexFormatter.byteArrayToHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MD5 of the file's content, or null when it cannot be read. */
    public static String getMD5(final File file) {
        try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), MessageDigest.getInstance("MD5"))) {
            in.transferTo(java.io.OutputStream.nullOutputStream());
            return HexFormatter.byteArrayToHex(((DigestInputStream) in).getMessageDigest().digest());
        } catch (final Exception e) {
            return null;
        }
    }
}
