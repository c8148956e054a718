/*
 * Records a jar that the install merged in place, keeping the previous jar at a backup path and a
 * diff file next to the target. revert deletes the diff and then moves the backup back over the
 * target; cleanup deletes the backup and, when given a FileList, adds the target if it exists.
 * Both paths are stored relative and are resolved through the client on each call.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.security.NoSuchAlgorithmException;

import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.DefaultFileAccessHandler;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;

public class MergeJarFilesAction extends InstallerAction {
    public static final String ID = "JARMERGE";

    /**
     * Reads the backup line and then the restore line, matching getParameters.
     */
    public static MergeJarFilesAction read(final BufferedReader bufferedReader) throws IOException {
        return new MergeJarFilesAction(bufferedReader.readLine(), bufferedReader.readLine());
    }

    protected final String backup;

    protected final String restore;

    public MergeJarFilesAction(final String backup, final String restore) {
        this.backup = backup;
        this.restore = restore;

    }

    /**
     * @return the backup path
     */
    public String getBackup() {
        return this.backup;
    }

    /**
     * Derived, not stored: the target lib/core.jar gives lib/core.jar.updJarDiff.
     */
    protected String getDiff() {
        return this.restore + ".updJarDiff";
    }

    /**
     * @return the path to restore
     */
    public String getRestore() {
        return this.restore;
    }

    @Override
    public void revert(final UpdateClient client) throws RevertException, InterruptedException {
        AbsoluteFile src;
        AbsoluteFile diff;
        AbsoluteFile dst;
        try {
            src = this.fromRelPath(client, this.getBackup());
            diff = this.fromRelPath(client, this.getDiff());
            dst = this.fromRelPath(client, this.getRestore());
        } catch (final CleanupException e1) {
            throw new RevertException(e1);
        }
        this.logger.info("Revert|Backup:" + src + "|Destination:" + dst);
        final FileAccessHandler fileSystem = client.getFileSystem();
        try {
            // A diff that cannot be deleted is only logged, so the jar itself can still be
            // restored.
            this.delete(diff, client);
        } catch (final ExtIOException e1) {
            this.logger.log(new Exception("Swallow", e1));
        }
        // With no backup, a target that exists is taken as possibly already reverted and is only
        // logged; if the target is missing as well, nothing can be restored and revert fails.
        if (!src.exists()) {
            if (!dst.exists()) {
                throw new RevertException(UpdTrans.I().getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(dst, src));
            } else {
                this.logger.info("Reverted?|" + dst);

            }
        } else {
            try {
                // The current target is deleted before the backup is moved into its place; the
                // parent folder is recreated first in case it was removed.
                if (dst.exists()) {
                    this.delete(dst, client);
                    this.logger.info("Deleted|Destination:" + dst);
                }
            } catch (final ExtIOException e) {
                throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(dst));

            } catch (final RuntimeException e) {
                throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(dst));

            }
            try {

                fileSystem.mkdirs(dst.getParentFile());
                fileSystem.moveFile(src, dst, false);

                this.logger.info("Reverted|" + dst);

            } catch (final ExtIOException e) {
                throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));

            } catch (final RuntimeException e) {
                throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));

            }
        }
    }

    @Override
    public String getID() {

        return MergeJarFilesAction.ID;
    }

    @Override
    public String[] getParameters() {
        return new String[] { this.getBackup(), this.getRestore() };
    }

    @Override
    public void cleanup(final UpdateClient client, final FileList fileList) throws CleanupException, InterruptedException {
        // Only the backup file is removed here, and a backup that is already missing is not an
        // error.
        final File toDelete = this.fromRelPath(client, this.getBackup());
        try {
            client.getFileSystem().deleteFileIfExists(toDelete);
        } catch (final ExtIOException e1) {
            throw new CleanupException("Could not cleanup backup files: " + toDelete, e1);
        }
        // When given a list, the target left after the update is added to it; IO, algorithm and
        // runtime errors become CleanupException, and an interrupt is rewrapped.
        if (fileList != null) {
            try {
                final AbsoluteFile file = this.fromRelPath(client, this.getRestore());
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
