/*
 * Records one install step that replaced an existing file as two relative paths, a backup and a
 * restore target, which fromRelPath resolves against the client. read takes the pair from two
 * consecutive lines, and getParameters gives it back in the same order under the ID MODIFY. revert
 * deletes whatever sits at the restore path and moves the backup there. cleanup deletes the backup
 * and, when a FileList is given, removes each deleted file from it and adds the restored file if
 * present.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.DefaultFileAccessHandler;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;

public class ReplaceExistingFileInstallAction extends InstallerAction {
    public final static String ID = "MODIFY";
    
    /**
     * Relative path of the saved copy of the original file; it is the first parameter.
     */
    protected final String backup;
    /**
     * Relative path the backup is moved back to on revert; it is the second parameter.
     */
    protected final String restore;
    
    public ReplaceExistingFileInstallAction(String backup, String restore) {
        this.backup = backup;
        this.restore = restore;
    }
    
    /**
     * Reads the backup line and then the restore line, the order getParameters writes them; at end
     * of stream readLine returns null, so a short record gives null paths.
     */
    public static ReplaceExistingFileInstallAction read(final BufferedReader bufferedReader) throws IOException {
        return new ReplaceExistingFileInstallAction(bufferedReader.readLine(), bufferedReader.readLine());
    }
    
    public String getBackup() {
        return backup;
    }
    
    public String getRestore() {
        return restore;
    }
    
    @Override
    public void revert(UpdateClient client) throws RevertException, InterruptedException {
        final AbsoluteFile src;
        final AbsoluteFile dst;
        
        try {
            src = fromRelPath(client, getBackup());
            dst = fromRelPath(client, getRestore());
        } catch (CleanupException e1) {
            throw new RevertException(e1);
        }
        
        logger.info("Revert|Backup:" + src + "|Destination:" + dst);
        
        // Without the backup there is nothing to restore, so the revert fails here, before the
        // current destination is deleted.
        if (!src.exists()) {
            throw new RevertException(UpdTrans.I().getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(dst, src));
        }
        
        try {
            // The existing destination is removed first so the move below finds nothing in its
            // place; both ExtIOException and RuntimeException become a RevertException naming the
            // destination.
            if (dst.exists()) {
                delete(dst, client);
                logger.info("Deleted|Destination:" + dst);
            }
        } catch (ExtIOException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(dst));
        } catch (RuntimeException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(dst));
        }
        
        FileAccessHandler fileSystem = client.getFileSystem();
        try {
            // The parent directories may no longer exist, so they are created before the move.
            fileSystem.mkdirs(dst.getParentFile());
            fileSystem.moveFile(src, dst, false);
            logger.info("Reverted|" + dst);
        } catch (final ExtIOException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));
        } catch (final RuntimeException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));
        }
    }
    
    @Override
    public String getID() {
        return ID;
    }
    
    @Override
    public String[] getParameters() {
        List<String> ret = new ArrayList<String>();
        ret.add(getBackup());
        ret.add(getRestore());
        
        return ret.toArray(new String[ret.size()]);
    }
    
    @Override
    public void cleanup(UpdateClient client, final FileList fileList) throws CleanupException, InterruptedException {
        final AbsoluteFile toDelete;
        
        // Resolved outside the try, so a CleanupException from fromRelPath passes straight out.
        toDelete = fromRelPath(client, getBackup());
        try {
            if (toDelete.exists()) {
                
                final DeleteCallback callback;
                
                // Without a FileList there is nothing to keep in step, so delete gets no callback.
                if (fileList == null) {
                    callback = null;
                } else {
                    callback = new DeleteCallback() {
                        
                        @Override
                        public void onDeleted(File file) throws ExtIOException, InterruptedException {
                            try {
                                // Maps a file reported as deleted back to an AbsoluteFile under
                                // the backup path, so the matching FileList entry can be dropped.
                                final AbsoluteFile child = toDelete.deriveFromChild(file);
                                
                                fileList.removeFile(child);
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
        }
        
        // With the backup gone, the file at the restore path is the current version, so it is
        // added to the list if it exists; addFile can also throw NoSuchAlgorithmException, which
        // becomes a CleanupException like the other failures.
        if (fileList != null) {
            try {
                
                AbsoluteFile newFile = fromRelPath(client, getRestore());
                if (newFile.exists()) {
                    fileList.addFile(newFile);
                }
            } catch (ClosedByInterruptException e) {
                throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
            } catch (IOException e) {
                throw new CleanupException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new CleanupException(e);
            } catch (RuntimeException e) {
                throw new CleanupException(e);
            }
        }
    }
}
