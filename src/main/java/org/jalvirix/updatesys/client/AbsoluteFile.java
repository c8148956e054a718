package org.jalvirix.updatesys.client;

import java.io.File;

/**
 * A file that also knows the relative path it was resolved from: the relative path starts with a
 * key (a replacer such as ".%test", or nothing for the working directory) that stands for the base
 * folder. Parents and children keep the relative path in step, e.g. the parent of ".%test\test.txt"
 * is ".%test" and its parent ".%test\..".
 */
public class AbsoluteFile extends File {
    private final String key;
    private final String base;
    private final String relative;

    /**
     * @param key
     *            the replacer relative starts with, or null if relative is relative to base
     * @param base
     *            the folder the key stands for
     * @param relative
     *            the relative path
     */
    public AbsoluteFile(final String key, final String base, final String relative) {
        this(resolve(key, base, relative), key, base, relative);
    }

    private AbsoluteFile(final String absolute, final String key, final String base, final String relative) {
        super(absolute);
        this.key = key;
        this.base = base;
        this.relative = relative;
    }

    private static String resolve(final String key, final String base, final String relative) {
        final String rest = key != null && relative.startsWith(key) ? relative.substring(key.length()) : relative;
        return new File(base, rest).getPath();
    }

    public String getRelative() {
        return relative;
    }

    /**
     * @return the parent, or null above the file system root
     */
    @Override
    public AbsoluteFile getParentFile() {
        final String parent = getParent();
        if (parent == null) {
            return null;
        }
        return new AbsoluteFile(parent, key, base, getParent(relative));
    }

    @Override
    public AbsoluteFile[] listFiles() {
        final String[] names = list();
        if (names == null) {
            return null;
        }
        final AbsoluteFile[] ret = new AbsoluteFile[names.length];
        for (int i = 0; i < names.length; i++) {
            ret[i] = new AbsoluteFile(new File(this, names[i]).getPath(), key, base, child(relative, names[i]));
        }
        return ret;
    }

    /**
     * @param file
     *            this file or a file below it
     * @return file with its relative path derived from this one
     */
    public AbsoluteFile deriveFromChild(final File file) {
        final String rel = toPath().relativize(file.toPath()).toString();
        if (rel.isEmpty()) {
            return this;
        }
        return new AbsoluteFile(file.getPath(), key, base, child(relative, rel.replace(File.separatorChar, separatorOf(relative))));
    }

    private static String child(final String relative, final String name) {
        if (relative == null || relative.isEmpty()) {
            return name;
        }
        final char sep = separatorOf(relative);
        return relative.charAt(relative.length() - 1) == sep ? relative + name : relative + sep + name;
    }

    /**
     * The separator the path uses: '/' or '\', else the system's.
     */
    private static char separatorOf(final String path) {
        if (path.indexOf('/') >= 0) {
            return '/';
        }
        if (path.indexOf('\\') >= 0) {
            return '\\';
        }
        return File.separatorChar;
    }

    /**
     * The parent of a path, relative or absolute, without resolving it: the last name is dropped
     * ("c:\xc1" -> "c:\", "a\b\" -> "a\b"), and ".." is added where nothing can be dropped ("test" ->
     * "test\..", "test\.." -> "test\..\.."). A file system root has no parent (null).
     */
    public static String getParent(final String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        final File file = new File(path);
        if (file.isAbsolute() && file.getParentFile() == null) {
            return null;
        }
        final char sep = separatorOf(path);
        final int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        final String name = path.substring(index + 1);
        if (index < 0 || "..".equals(name)) {
            return path + sep + "..";
        }
        final String parent = path.substring(0, index);
        if (parent.isEmpty() || parent.endsWith(":")) {
            // the root itself: "/" or "c:\"
            return parent + path.charAt(index);
        }
        return parent;
    }
}
