/*
 * Older form of the delete entry: it stores only the restore path and derives the backup as that
 * path plus the removed-suffix.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.IOException;

public class DeleteFileOrFolderV1 extends DeleteFileOrFolderV2 {
    public static final String ID = "DELETE";

    public DeleteFileOrFolderV1(final String file) {
        // For example, lib/a.jar gives the backup lib/a.jar.updRemoved.
        super(file + UPD_REMOVED, file);
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String[] getParameters() {
        return new String[] { getRestore() };
    }

    public static DeleteFileOrFolderV1 read(final BufferedReader bufferedReader) throws IOException {

        return new DeleteFileOrFolderV1(bufferedReader.readLine());
    }

}
