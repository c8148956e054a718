/*
 * Base type for backup-journal entries: each action reports an ID and string parameters, which
 * together give its text form, its hashCode and its equality. Subclasses undo a step through
 * revert or finalize it through cleanup, and they resolve their stored relative paths via
 * fromRelPath.
 */
package org.jalvirix.updatesys.client.install;

import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.logging2.ConsoleLogImpl;
import org.jalvirix.utils.logging2.LogInterface;

public abstract class InstallerAction {

    private static final LogInterface DEFAULT_LOGGER = new ConsoleLogImpl();
    /**
     * Shared console logger, used until setLogger replaces it for this instance.
     */
    protected LogInterface            logger         = DEFAULT_LOGGER;

    public void setLogger(final LogInterface logger) {
        this.logger = logger;
    }

    /**
     * The client's path conversion errors surface as CleanupException; revert methods rewrap that
     * as RevertException.
     */
    protected AbsoluteFile fromRelPath(final UpdateClient client, final String relPath) throws CleanupException {
        try {
            return client.convertRelPath(relPath);
        } catch (final InstallException e) {

            throw new CleanupException(e);
        }
    }

    public void retryFailedcleanup(final UpdateClient client, final FileList filelist) throws CleanupException, InterruptedException {
        this.cleanup(client, filelist);
    }

    public abstract void cleanup(final UpdateClient client, final FileList filelist) throws CleanupException, InterruptedException;

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof InstallerAction) {
            // Two actions count as equal when their ID-and-parameter texts hash the same, which
            // keeps this consistent with hashCode.
            return this.hashCode() == obj.hashCode();
        } else {
            return false;
        }
    }

    public abstract String getID();

    public abstract String[] getParameters();

    protected void delete(final AbsoluteFile toDelete, final UpdateClient client) throws ExtIOException, InterruptedException {
        this.delete(toDelete, client, null);
    }

    protected void delete(final AbsoluteFile toDelete, final UpdateClient client, final DeleteCallback callback) throws ExtIOException, InterruptedException {
        client.deleteFileOrFolderRecursive(toDelete, callback, true);
    }

    @Override
    public int hashCode() {
        // Example: NEW with parameter x.jar hashes "NEW\r\nx.jar", the same text
        // BackupFileWriterImpl writes for it.
        final StringBuilder sb = new StringBuilder().append(this.getID());
        for (final String s : this.getParameters()) {
            sb.append("\r\n").append(s);
        }
        return sb.toString().hashCode();
    }

    public abstract void revert(UpdateClient client) throws RevertException, InterruptedException;

    public String createUniqueID() {
        return null;
    }

}
