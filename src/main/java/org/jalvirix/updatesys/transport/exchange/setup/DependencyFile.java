package org.jalvirix.updatesys.transport.exchange.setup;

import java.io.File;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;

/**
 * A file something depends on, with the size and modification time it had when it was recorded, so
 * a later change can be seen. A missing file is recorded with size -1.
 */
@StorableDoc("A file and the state it had when it was recorded")
public class DependencyFile implements Storable {
    @StorableDoc("Absolute path of the file")
    private String path;

    @StorableDoc("Size in bytes, -1 if the file did not exist")
    private long   size         = -1;

    @StorableDoc("Last modification time in ms since 1970, 0 if unknown")
    private long   lastModified = 0;

    public DependencyFile() {
    }

    public DependencyFile(final File file) {
        this.path = file.getAbsolutePath();
        if (file.isFile()) {
            this.size = file.length();
            this.lastModified = file.lastModified();
        }
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(final long lastModified) {
        this.lastModified = lastModified;
    }
}
