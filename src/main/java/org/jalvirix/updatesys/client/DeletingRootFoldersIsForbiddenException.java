/*
 * Checked exception raised when a delete would target the folder a dynamic path (a replacer key)
 * resolves to, keeping both the relative path and the resolved file.
 */
package org.jalvirix.updatesys.client;

import java.io.File;

public class DeletingRootFoldersIsForbiddenException extends Exception {
    private static final long serialVersionUID = 1L;
    public final String relPath;
    private final File file;

    public DeletingRootFoldersIsForbiddenException(File file, final String filePath) {
        super("Deleting Root-Dynpath is forbidden. " + filePath + "->" + file);
        this.relPath = filePath;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

}
