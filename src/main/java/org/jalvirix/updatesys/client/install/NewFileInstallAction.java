/*
 * Records a file that the install created, identified by its relative path. revert removes that
 * file again; cleanup keeps it and, when given a FileList, adds it if it exists. The path is
 * resolved through the client on each call.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.security.NoSuchAlgorithmException;

import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.DefaultFileAccessHandler;
import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;

public class NewFileInstallAction extends InstallerAction {
    public static final String ID = "NEW";

    /**
     * Stores only the relative form of the path, which is the form written to the journal.
     */
    public NewFileInstallAction(final AbsoluteFile file) {
        this(file.getRelative());
    }

    public NewFileInstallAction(final String file) {
        this.file = file;
    }

    protected final String file;

    /**
     * @return the file
     */
    public String getFile() {
        return this.file;
    }

    /**
     * Reads the single path line that follows the NEW ID.
     */
    public static InstallerAction read(final BufferedReader bufferedReader) throws IOException {

        return new NewFileInstallAction(bufferedReader.readLine());
    }

    @Override
    public void revert(final UpdateClient client) throws RevertException, InterruptedException {
        AbsoluteFile toDelete;
        try {
            toDelete = this.fromRelPath(client, this.getFile());
        } catch (final CleanupException e1) {
            throw new RevertException(e1);
        }
        this.logger.info("Revert|" + toDelete);
        try {
            // A file that is already gone is not an error, and revert still logs success.
            if (toDelete.exists()) {
                this.delete(toDelete, client);
                this.logger.info("Deleted|" + toDelete);

            }

            this.logger.info("Reverted|" + toDelete);
        } catch (final ExtIOException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(toDelete));
        } catch (final RuntimeException e) {

            throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(toDelete));
        }
    }

    @Override
    public String getID() {

        return NewFileInstallAction.ID;
    }

    @Override
    public String[] getParameters() {
        return new String[] { this.getFile() };
    }

    @Override
    public void cleanup(final UpdateClient client, final FileList fileList) throws CleanupException, InterruptedException {
        // Without a list there is nothing to record, so cleanup does nothing; IO, algorithm and
        // runtime errors while adding become CleanupException, and an interrupt is rewrapped by
        // the file-access handler.
        if (fileList != null) {
            try {
                final AbsoluteFile file = this.fromRelPath(client, this.getFile());
                if (file.exists()) {
                    fileList.addFile(file);
                }
            } catch (final ClosedByInterruptException e) {
                throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
            } catch (final IOException e) {
                throw new CleanupException(e);
            } catch (final NoSuchAlgorithmException e) {
                throw new CleanupException(e);
            } catch (final RuntimeException e) {
                throw new CleanupException(e);
            }
        }
    }

}
