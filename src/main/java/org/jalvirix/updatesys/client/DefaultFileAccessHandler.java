/*
 * Carries out the updater's file work with java.io and java.nio: moving, copying, writing,
 * deleting, hard-linking, reading and creating folders. moveFile, copyFile, writeToFile,
 * secureWrite, deleteFileIfExists, createHardlink and readFileToString call request with the
 * access types they need before touching a file and call release in a finally block; when two
 * files are involved the source is requested first and released last. The optional AccessCallback
 * receives both calls. The protected hooks moveImpl, deleteFileIfExistsImpl and mkDirsInternal do
 * the actual work. Failures become ExtIOException subclasses with translated messages, and
 * interrupted channels become InterruptedException.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.extioexceptions.CouldNotCreateDirectoryExtIOException;
import org.jalvirix.utils.extioexceptions.CouldNotCreateHardlinkExtIOException;
import org.jalvirix.utils.extioexceptions.CouldNotDeleteFileExtIOException;
import org.jalvirix.utils.extioexceptions.CouldNotRenameDirectory;
import org.jalvirix.utils.extioexceptions.CouldNotRenameFile;
import org.jalvirix.utils.extioexceptions.CouldNotWriteFileExtIOException;
import org.jalvirix.utils.extioexceptions.FileNotFoundExtIOException;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * File system access with java.io. Subclasses replace the hooks (mkDirsInternal, moveImpl,
 * deleteFileIfExistsImpl) with better means. The update client may be null.
 */
public class DefaultFileAccessHandler implements FileAccessHandler {
    /**
     * Told before a file is used (request) and after (release), e.g. to lock it against other
     * processes. An exception refuses the access.
     */
    public static interface AccessCallback {
        /**
         * Called before the operation starts. If it throws, the operation does not run and
         * onRelease is not called for that file, because each request call sits outside the try
         * block whose finally calls release.
         */
        void onRequest(File file, FileAccessType... types) throws ExtIOException;

        void onRelease(File file, FileAccessType... types) throws ExtIOException;
    }

    /**
     * May be null. getLogger then falls back to the LogV3 default logger.
     */
    private final UpdateClient   updateClient;
    private final AccessCallback callback;

    public DefaultFileAccessHandler(UpdateClient updateClient) {
        // Without a callback, request and release do nothing, so every operation goes straight to
        // the file system.
        this(updateClient, null);
    }

    public DefaultFileAccessHandler(UpdateClient updateClient, AccessCallback callback) {
        this.updateClient = updateClient;
        this.callback = callback;
    }

    public UpdateClient getUpdateClient() {
        return updateClient;
    }

    public LogInterface getLogger() {
        if (updateClient != null) {
            return updateClient.getLogger();
        }
        return LogV3.defaultLogger();
    }

    /**
     * Turns the exception a channel throws when its thread is interrupted into an
     * InterruptedException (the interrupt is consumed).
     */
    public static InterruptedException wrapClosedByInterruptException(ClosedByInterruptException e) {
        // Thread.interrupted() clears the thread's interrupt flag, so the returned exception is
        // the only record of the interrupt; callers throw it instead of going on.
        Thread.interrupted();
        final InterruptedException ret = new InterruptedException(e.getMessage());
        ret.initCause(e);
        return ret;
    }

    @Override
    public void request(File file, FileAccessType... values) throws ExtIOException {
        if (callback != null) {
            callback.onRequest(file, values);
        }
    }

    @Override
    public void release(File file, FileAccessType... values) throws ExtIOException {
        if (callback != null) {
            callback.onRelease(file, values);
        }
    }

    @Override
    public void moveFile(File src, File dest, boolean overwriteExisting) throws InterruptedException, ExtIOException {
        // The source needs DELETE as well as READ because a move removes it. If requesting dest
        // throws, the outer finally still releases src; on success dest is released before src.
        request(src, FileAccessType.READ, FileAccessType.DELETE);
        try {
            request(dest, FileAccessType.WRITE);
            try {
                moveImpl(src, dest, overwriteExisting);
            } finally {
                release(dest, FileAccessType.WRITE);
            }
        } finally {
            release(src, FileAccessType.READ, FileAccessType.DELETE);
        }
    }

    /**
     * Moves src to dest. An existing dest is replaced only if deleteDest is set.
     */
    protected void moveImpl(File src, File dest, boolean deleteDest) throws ExtIOException, InterruptedException {
        // Checked first so that a missing source gives a not-found error instead of a failed
        // rename.
        if (!src.exists()) {
            throw new FileNotFoundExtIOException(UpdTrans.I().getErrorCannotMoveNonExistingFile(src, dest), null, src);
        }
        final boolean isDir = src.isDirectory();
        // With deleteDest false, any existing dest fails, including dest being src itself, because
        // that check comes before the identity check.
        if (dest.exists()) {
            if (!deleteDest) {
                throw isDir ? new CouldNotRenameDirectory(UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dest), null, dest, src) : new CouldNotRenameFile(UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dest), null, dest, src);
            }
            // When both name the same absolute path, deleting dest would delete the source, so the
            // move counts as already done.
            if (dest.getAbsoluteFile().equals(src.getAbsoluteFile())) {
                return;
            }
            // Calls the hook directly, so dest is not requested a second time. A folder dest that
            // still has content cannot be deleted by the default hook and fails here.
            deleteFileIfExistsImpl(dest);
        }
        // Creates missing parent folders so renameTo has somewhere to go. A null parent (a
        // relative name with no folder part) is ignored by mkdirs.
        mkdirs(dest.getParentFile());
        // renameTo signals failure only by returning false. The failure becomes a rename error of
        // the kind that matches src, folder or file.
        if (!src.renameTo(dest)) {
            throw isDir ? new CouldNotRenameDirectory(UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dest), null, dest, src) : new CouldNotRenameFile(UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dest), null, dest, src);
        }
    }

    @Override
    public void copyFile(File src, File dest, boolean overwriteExisting, IO.SYNC sync) throws InterruptedException, ExtIOException {
        request(src, FileAccessType.READ);
        try {
            request(dest, FileAccessType.WRITE);
            try {
                // Checked inside both requests so both releases still run when it throws. isFile
                // also rejects folders, which copyFolderRecursive handles instead.
                if (!src.isFile()) {
                    throw new FileNotFoundExtIOException(null, null, src);
                }
                // The overwrite rule is enforced here. That is why REPLACE_EXISTING can always be
                // passed to Files.copy below.
                if (!overwriteExisting && dest.exists()) {
                    throw new CouldNotWriteFileExtIOException(UpdTrans.I().getErrorCannotWriteFile(dest), null, dest);
                }
                mkdirs(dest.getParentFile());
                try {
                    // COPY_ATTRIBUTES carries attributes such as the last-modified time over to
                    // the copy.
                    Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    // Runs after the copy has completed. The sync level decides whether content,
                    // metadata or nothing is forced to the disk.
                    force(dest, sync);
                } catch (ClosedByInterruptException e) {
                    throw wrapClosedByInterruptException(e);
                } catch (IOException e) {
                    throw new CouldNotWriteFileExtIOException(UpdTrans.I().getErrorCannotWriteFile(dest), e, dest);
                }
            } finally {
                release(dest, FileAccessType.WRITE);
            }
        } finally {
            release(src, FileAccessType.READ);
        }
    }

    private static void force(File file, IO.SYNC sync) throws IOException {
        // A null or NONE level skips the sync. META_AND_DATA passes true to force, which also
        // writes metadata; any other level forces only the content.
        if (sync != null && sync != IO.SYNC.NONE) {
            final FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE);
            try {
                channel.force(sync == IO.SYNC.META_AND_DATA);
            } finally {
                channel.close();
            }
        }
    }

    @Override
    public void writeToFile(File file, byte[] bytes, boolean overwrite) throws InterruptedException, ExtIOException {
        request(file, FileAccessType.WRITE);
        try {
            // An existing file is refused unless overwrite is set. The check runs under the WRITE
            // request.
            if (!overwrite && file.exists()) {
                throw new CouldNotWriteFileExtIOException(UpdTrans.I().getErrorCannotWriteFile(file), null, file);
            }
            // Creates missing parent folders first; a null parent is ignored.
            mkdirs(file.getParentFile());
            try {
                // append false truncates an existing file before writing. If writing fails midway,
                // the file keeps the part already written.
                final FileOutputStream fos = new FileOutputStream(file, false);
                try {
                    fos.write(bytes);
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                throw new CouldNotWriteFileExtIOException(UpdTrans.I().getErrorCannotWriteFile(file), e, file);
            }
        } finally {
            release(file, FileAccessType.WRITE);
        }
    }

    /**
     * Writes to a temporary file beside file, forces it to the disk and moves it into place, so
     * file never holds half the content.
     */
    @Override
    public void secureWrite(File file, byte[] bytes, boolean overwrite) throws ExtIOException {
        request(file, FileAccessType.WRITE);
        try {
            // The same overwrite rule as writeToFile, checked before IO.secureWrite touches the
            // disk.
            if (!overwrite && file.exists()) {
                throw new CouldNotWriteFileExtIOException(UpdTrans.I().getErrorCannotWriteFile(file), null, file);
            }
            try {
                // The sync level is fixed at META_AND_DATA, whatever level the caller uses
                // elsewhere.
                IO.secureWrite(file, bytes, IO.SYNC.META_AND_DATA);
            } catch (IOException e) {
                throw new CouldNotWriteFileExtIOException(UpdTrans.I().getErrorCannotWriteFile(file), e, file);
            }
        } finally {
            release(file, FileAccessType.WRITE);
        }
    }

    @Override
    public boolean deleteFileIfExists(File file) throws InterruptedException, ExtIOException {
        // Only DELETE is requested. The hook does the work, so subclasses change the deletion
        // itself without touching the locking.
        request(file, FileAccessType.DELETE);
        try {
            return deleteFileIfExistsImpl(file);
        } finally {
            release(file, FileAccessType.DELETE);
        }
    }

    /**
     * Deletes a file or an empty folder. Returns false if there was nothing to delete.
     */
    protected boolean deleteFileIfExistsImpl(File file) throws ExtIOException, InterruptedException {
        // Returns false without calling delete when there is nothing to delete.
        if (!file.exists()) {
            return false;
        }
        // exists() is checked again after a failed delete. If another process removed the file in
        // between, the call still counts as a successful deletion and returns true.
        if (!file.delete() && file.exists()) {
            throw new CouldNotDeleteFileExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(file), null, file);
        }
        return true;
    }

    @Override
    public FileInputStream openFileInputStream(File file) throws ExtIOException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundExtIOException(null, e, file);
        }
    }

    @Override
    public FileOutputStream openFileOutputStream(File file, boolean append) throws ExtIOException {
        try {
            return new FileOutputStream(file, append);
        } catch (FileNotFoundException e) {
            throw new CouldNotWriteFileExtIOException(UpdTrans.I().getErrorCannotWriteFile(file), e, file);
        }
    }

    /**
     * Creates the hard link dest to the existing file src.
     */
    @Override
    public void createHardlink(File src, File dest) throws InterruptedException, ExtIOException {
        // Files.createLink takes the new link first and the existing file second, so dest becomes
        // a second name for src's content.
        request(src, FileAccessType.READ);
        try {
            request(dest, FileAccessType.WRITE);
            try {
                mkdirs(dest.getParentFile());
                Files.createLink(dest.toPath(), src.toPath());
            } catch (ClosedByInterruptException e) {
                throw wrapClosedByInterruptException(e);
            } catch (IOException e) {
                throw new CouldNotCreateHardlinkExtIOException(null, e, src, dest);
            } catch (RuntimeException e) {
                throw new CouldNotCreateHardlinkExtIOException(null, e, src, dest);
            } finally {
                release(dest, FileAccessType.WRITE);
            }
        } finally {
            release(src, FileAccessType.READ);
        }
    }

    @Override
    public String readFileToString(File file) throws InterruptedException, ExtIOException {
        request(file, FileAccessType.READ);
        try {
            // Reads the whole file into memory and decodes it as UTF-8. Malformed byte sequences
            // are replaced rather than rejected.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (ClosedByInterruptException e) {
            throw wrapClosedByInterruptException(e);
        } catch (IOException e) {
            // Whether the file is missing is decided after the failure by checking isFile, so a
            // folder is reported as not found as well.
            if (!file.isFile()) {
                throw new FileNotFoundExtIOException(null, e, file);
            }
            throw new ExtIOException(e, ExtIOException.IOExceptionType.LOCAL, file.getAbsolutePath());
        } finally {
            release(file, FileAccessType.READ);
        }
    }

    /**
     * Like readFileToString; a file left half-written by secureWrite cannot exist, so this reads
     * the same way.
     */
    @Override
    public String secureReadFileToString(File file) throws InterruptedException, ExtIOException {
        return readFileToString(file);
    }

    @Override
    public void copyFolderRecursive(File sourceFolder, File destFolder, boolean overwriteExisting, FileFilter accept, IO.SYNC sync) throws InterruptedException, ExtIOException {
        // When the source folder is missing, the call returns quietly without creating destFolder.
        if (!sourceFolder.exists()) {
            // nothing to copy, e.g. the logs of a self test that wrote none
            return;
        }
        // destFolder is created even if the filter rejects every child.
        mkdirs(destFolder);
        final File[] children = sourceFolder.listFiles();
        // listFiles returns null when the folder cannot be read or is no folder. That is reported
        // as not found, not as an empty folder.
        if (children == null) {
            throw new FileNotFoundExtIOException(null, null, sourceFolder);
        }
        for (final File child : children) {
            // The filter sees folders as well as files, so rejecting a folder skips its whole
            // content. The filter is passed on to each level of the recursion.
            if (accept != null && !accept.accept(child)) {
                continue;
            }
            final File dest = new File(destFolder, child.getName());
            if (child.isDirectory()) {
                copyFolderRecursive(child, dest, overwriteExisting, accept, sync);
            } else {
                copyFile(child, dest, overwriteExisting, sync);
            }
        }
    }

    /**
     * @return false if the folder already existed (or is null)
     */
    @Override
    public boolean mkdirs(File folder) throws InterruptedException, ExtIOException {
        // Returns false without touching the disk for a null folder or one that already exists, so
        // callers may pass getParentFile() unchecked.
        if (folder == null || folder.isDirectory()) {
            return false;
        }
        mkDirsInternal(folder);
        return true;
    }

    protected void mkDirsInternal(File dir) throws ExtIOException {
        // A mkdirs that fails while the folder still ends up existing (created by someone else
        // meanwhile) is accepted. Otherwise isFile picks the message for a file in the way.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            if (dir.isFile()) {
                throw new CouldNotCreateDirectoryExtIOException(UpdTrans.I().getErrorCannotCreateFoldersFileExists(), null, dir);
            }
            throw new CouldNotCreateDirectoryExtIOException(UpdTrans.I().getErrorCannotCreateFolders(), null, dir);
        }
    }

    /**
     * Free bytes on the drive of file (of its nearest existing parent).
     */
    @Override
    public long getUsableSpace(File file) throws ExtIOException {
        File existing = file.getAbsoluteFile();
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            throw new FileNotFoundExtIOException(null, null, file);
        }
        return existing.getUsableSpace();
    }

    /**
     * The file system root of file's path.
     */
    @Override
    public File guessRoot(File file) throws ExtIOException {
        // Works on the path alone and checks nothing on disk; for example, "c:\a\b" gives "c:\".
        File root = file.getAbsoluteFile();
        while (root.getParentFile() != null) {
            root = root.getParentFile();
        }
        return root;
    }
}
