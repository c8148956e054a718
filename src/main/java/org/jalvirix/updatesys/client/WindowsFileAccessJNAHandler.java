/*
 * Windows file-access handler whose constructors and move just delegate to the NIO base class, so
 * behavior is unchanged.
 */
package org.jalvirix.updatesys.client;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;

public class WindowsFileAccessJNAHandler extends DefaultFileAccessNIOHandler {

    public WindowsFileAccessJNAHandler(UpdateClient updateClient) {
        super(updateClient);
    }

    public WindowsFileAccessJNAHandler(UpdateClient updateClient, AccessCallback callback) {
        super(updateClient, callback);
    }

    @Override
    protected void moveImplInternal(final boolean deleteDest, final Path srcPath, final Path destPath) throws IOException, FileAlreadyExistsException, InterruptedException {
        // Passes straight to the superclass, so moves work exactly as in
        // DefaultFileAccessNIOHandler.
        super.moveImplInternal(deleteDest, srcPath, destPath);
    }

}
