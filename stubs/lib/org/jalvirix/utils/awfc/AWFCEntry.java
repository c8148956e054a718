// Replacement of the unavailable utility library: one entry (file or folder) of the package container.
package org.jalvirix.utils.awfc;

public class AWFCEntry {
    private final String  path;
    private final long    size;
    private final boolean file;

    /** path: '/' separated, no leading '/'; folders have file=false and size 0. */
    public AWFCEntry(final String path, final long size, final boolean file) {
        this.path = path;
        this.size = file ? size : 0;
        this.file = file;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isFile() {
        return file;
    }

    public boolean isDirectory() {
        return !file;
    }

    @Override
    public String toString() {
        return path + (file ? " (" + size + " bytes)" : "/");
    }
}
