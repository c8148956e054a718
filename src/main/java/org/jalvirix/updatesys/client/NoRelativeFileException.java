/*
 * IOException that carries a file and, through the two-argument constructor, a root string, and
 * puts both in its message.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;

public class NoRelativeFileException extends IOException {
    private static final long serialVersionUID = 5135187163517664309L;

    protected final File      file;

    protected final String    root;

    public String getRoot() {
        return this.root;
    }

    public File getFile() {
        return this.file;
    }

    public NoRelativeFileException(File file) {
        super("NoRelativeFileException:" + file);
        this.file = file;
        // The single-file constructor leaves root null.
        this.root = null;
    }

    public NoRelativeFileException(String root, File file) {
        super("NoRelativeFileException:" + file + "|Root:" + root);
        this.file = file;
        this.root = root;
    }

}
