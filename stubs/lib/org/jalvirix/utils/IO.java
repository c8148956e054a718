// Replacement of the unavailable utility library: file and stream helpers (UTF-8 text).
package org.jalvirix.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class IO {
    /** What secureWrite forces to the disk before the file takes its place. */
    public enum SYNC {
        NONE,
        DATA,
        META_AND_DATA
    }

    public static byte[] readFile(final File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static String readFileToString(final File file) throws IOException {
        return new String(readFile(file), StandardCharsets.UTF_8);
    }

    public static String readFileToTrimmedString(final File file) throws IOException {
        return readFileToString(file).trim();
    }

    /** Reads the stream to its end (and closes it) as UTF-8 text. */
    public static String readInputStreamToString(final InputStream in) throws IOException {
        return readStreamToString(in, -1);
    }

    /** Reads at most maxLength bytes (-1: all) as UTF-8 text and closes the stream. */
    public static String readStreamToString(final InputStream in, final int maxLength) throws IOException {
        try (InputStream is = in) {
            if (is == null) {
                return null;
            }
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int len;
            while ((maxLength < 0 || bos.size() < maxLength) && (len = is.read(buffer, 0, maxLength < 0 ? buffer.length : Math.min(buffer.length, maxLength - bos.size()))) >= 0) {
                bos.write(buffer, 0, len);
            }
            return bos.toString(StandardCharsets.UTF_8);
        }
    }

    /** Copies src over dst (replacing it), creating dst's folder. */
    public static void copyFile(final File src, final File dst) throws IOException {
        final File parent = dst.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void writeStringToFile(final File file, final String text) throws IOException {
        secureWrite(file, text.getBytes(StandardCharsets.UTF_8), SYNC.NONE);
    }

    /**
     * Writes the bytes to a temporary file beside file, forces them to the disk as sync says, then moves it into place
     * (replacing file), so that file never holds half the content.
     */
    public static void secureWrite(final File file, final byte[] bytes, final SYNC sync) throws IOException {
        final File dest = file.getAbsoluteFile();
        dest.getParentFile().mkdirs();
        final File tmp = new File(dest.getParentFile(), dest.getName() + "." + System.nanoTime() + ".tmp");
        try {
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(bytes);
                if (sync != null && sync != SYNC.NONE) {
                    fos.getChannel().force(sync == SYNC.META_AND_DATA);
                }
            }
            try {
                Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final java.nio.file.AtomicMoveNotSupportedException e) {
                Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            tmp.delete();
        }
    }
}
