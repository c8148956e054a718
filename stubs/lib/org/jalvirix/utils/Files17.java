// Replacement of the unavailable utility library: java.nio.file helpers.
package org.jalvirix.utils;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;

public class Files17 {
    public static boolean deleteIfExists(final Path path) throws IOException {
        return Files.deleteIfExists(path);
    }

    /** The mount point of the file store that holds path (or its nearest existing parent), null when none exists. */
    public static Path guessRoot(final Path path) throws IOException {
        Path p = existing(path);
        if (p == null) {
            return null;
        }
        final FileStore store = Files.getFileStore(p);
        while (p.getParent() != null && store.equals(Files.getFileStore(p.getParent()))) {
            p = p.getParent();
        }
        return p;
    }

    /** Usable bytes of the file store that holds path (or its nearest existing parent), null when none exists. */
    public static Long getUsableSpace(final Path path) throws IOException {
        final Path p = existing(path);
        return p == null ? null : Files.getFileStore(p).getUsableSpace();
    }

    private static Path existing(final Path path) {
        Path p = path.toAbsolutePath();
        while (p != null && !Files.exists(p)) {
            p = p.getParent();
        }
        return p;
    }
}
