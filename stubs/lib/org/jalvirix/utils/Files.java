// Replacement of the unavailable utility library: file tree helpers.
package org.jalvirix.utils;

import java.io.File;
import java.nio.file.Path;

public class Files {
    public static abstract class AbstractHandler<T extends Exception> {
        public abstract void onFile(File f) throws T;
    }

    /** The path of file relative to root with '/' separators ("" for root itself), null when file is not below root. */
    public static String getRelativePath(final File root, final File file) {
        final Path r = root.getAbsoluteFile().toPath().normalize();
        final Path f = file.getAbsoluteFile().toPath().normalize();
        if (!f.startsWith(r)) {
            return null;
        }
        return r.relativize(f).toString().replace(File.separatorChar, '/');
    }

    /** Calls handler.onFile for root, then for everything below it (a folder before its content). */
    public static <T extends Exception> void walkThroughStructure(final AbstractHandler<T> handler, final File root) throws T {
        handler.onFile(root);
        final File[] children = root.listFiles();
        if (children != null) {
            for (final File child : children) {
                walkThroughStructure(handler, child);
            }
        }
    }
}
