/*
 * Pairs an update package file with its stored Info metadata; every accessor besides getFile and
 * toString delegates straight to that Info, so a null info makes them throw NullPointerException.
 */
package org.fenreto.update;

import java.io.File;

public class AWFUpdatePackage {
    private final File file;
    private final Info info;

    public Info getInfo() {
        return info;
    }

    public File getFile() {
        return file;
    }

    public int getdRev() {
        return this.info.getDestRevision();
    }

    public int getsRev() {
        return this.info.getSourceRevision();
    }

    public long getCreateTime() {
        return this.info.getTimestamp();
    }

    @Override
    public String toString() {
        // Shows only the file's name, not its path.
        return this.file.getName();
    }

    public boolean isExtracted() {
        return this.info.isExtracted();
    }

    public boolean isEncrypted() {
        return this.info.isEncrypted();
    }

    public AWFUpdatePackage(File awf, Info info) {
        this.file = awf;
        this.info = info;
    }

}
