/*
 * Records a file or folder that the install moved aside to a backup path, so the deletion can be
 * undone. revert moves the backup back to the original location and replaces whatever is there
 * now; cleanup removes the backup for good and, when given a FileList, drops each deleted file's
 * entry from it. Both paths are stored relative and are resolved through the client on each call.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.regex.Pattern;

import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.DefaultFileAccessHandler;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;

public class DeleteFileOrFolderV2 extends InstallerAction {

    public static final String ID = "DELETE_V2";
    protected final String     restore;
    protected final String     backup;
    public static final String UPD_REMOVED = ".updRemoved";

    public DeleteFileOrFolderV2(String backup, String restore) {
        this.backup = backup;
        this.restore = restore;
    }

    /**
     * @return the backup path
     */
    public String getBackup() {
        return backup;
    }

    /**
     * @return the path to restore
     */
    public String getRestore() {
        return restore;
    }

    @Override
    public void revert(UpdateClient client) throws RevertException, InterruptedException {
        AbsoluteFile src;
        AbsoluteFile dst;
        try {
            src = fromRelPath(client, getBackup());
            dst = fromRelPath(client, getRestore());
        } catch (CleanupException e1) {
            throw new RevertException(e1);
        }
        logger.info("Revert|Backup:" + src + "|Destination:" + dst);
        // Without the backup there is nothing to restore, so this is an error and not a no-op.
        if (!src.exists()) {
            throw new RevertException(UpdTrans.I().getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(dst, src));
        } else {
            try {
                // Any current content at the destination is deleted before the backup is moved
                // into place.
                if (dst.exists()) {
                    delete(dst, client);
                    logger.info("Deleted|Destination:" + dst);
                }
            } catch (ExtIOException e) {
                throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(dst));

            } catch (RuntimeException e) {
                throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(dst));

            }
            FileAccessHandler fs = client.getFileSystem();
            try {

                // The parent folder may be gone, so it is recreated before the move.
                fs.mkdirs(dst.getParentFile());
                fs.moveFile(src, dst, false);

                logger.info("Reverted|" + dst);

            } catch (ExtIOException e) {
                throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));

            } catch (RuntimeException e) {
                throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));

            }
        }
    }

    @Override
    public String getID() {

        return ID;
    }

    @Override
    public String[] getParameters() {
        return new String[] { getBackup(), getRestore() };
    }

    @Override
    public void cleanup(final UpdateClient client, final FileList fileList) throws CleanupException, InterruptedException {
        final AbsoluteFile toDelete = fromRelPath(client, getBackup());
        try {
            if (toDelete.exists()) {
                final DeleteCallback callback;
                // Without a FileList no callback is passed, and the delete only removes files.
                if (fileList == null) {
                    callback = null;
                } else {
                    callback = new DeleteCallback() {

                        @Override
                        public void onDeleted(File file) throws ExtIOException, InterruptedException {

                            try {
                                // The regex strips a dot-number followed by the removed-suffix
                                // from the child's relative path, so lib/a.jar.2.updRemoved
                                // becomes lib/a.jar and matches the list entry of the original
                                // file.
                                String relPath = toDelete.deriveFromChild(file).getRelative().replaceAll("(\\.\\d+)" + Pattern.quote(UPD_REMOVED), "");
                                fileList.removeFile(relPath);
                            } catch (ClosedByInterruptException e) {
                                throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
                            } catch (IOException e) {
                                throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
                            }

                        }
                    };
                }
                delete(toDelete, client, callback);
            }
        } catch (ExtIOException e) {

            throw new CleanupException(e);

        } catch (RuntimeException e) {

            throw new CleanupException(e);

        }

    }

    /**
     * Reads the backup line and then the restore line, the same order getParameters writes them.
     */
    public static DeleteFileOrFolderV2 read(final BufferedReader bufferedReader) throws IOException {

        return new DeleteFileOrFolderV2(bufferedReader.readLine(), bufferedReader.readLine());
    }

}
