/*
 * Checked exception that wraps a cause together with the local file whose modification failed.
 */
package org.jalvirix.updatesys.client;

import java.io.File;

public class FileModifyException extends Exception {
    private File file;

    public FileModifyException(Exception cause, File local) {
        super(cause);
        this.file = local;
    }

    public File getFile() {
        return file;
    }

}
