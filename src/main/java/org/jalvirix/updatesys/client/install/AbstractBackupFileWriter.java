package org.jalvirix.updatesys.client.install;

import java.io.IOException;

public abstract class AbstractBackupFileWriter {
    /**
     * @param action
     * @return false if the action was not written
     * @throws IOException
     */
    public abstract boolean write(InstallerAction action) throws IOException;

    public abstract void close() throws IOException;
}
