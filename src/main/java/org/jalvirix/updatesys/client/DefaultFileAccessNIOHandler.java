/*
 * Specialises the default file access handler with java.nio.file operations for creating folders,
 * moving, deleting, creating hard links, guessing a root and reading usable space. moveImpl checks
 * the source and creates the target's parent folder, then hands the actual move to
 * moveImplInternal. On Windows, moveImpl retries once after an access-denied error. Interrupted
 * channel operations are passed to wrapClosedByInterruptException. Other IOExceptions and runtime
 * exceptions are turned into ExtIOException subtypes that carry the files involved. guessRoot and
 * getUsableSpace use Files17 first and fall back to the superclass when it yields null or fails.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Files17;
import org.jalvirix.utils.extioexceptions.CouldNotCreateDirectoryExtIOException;
import org.jalvirix.utils.extioexceptions.CouldNotCreateHardlinkExtIOException;
import org.jalvirix.utils.extioexceptions.CouldNotDeleteFileExtIOException;
import org.jalvirix.utils.extioexceptions.CouldNotRenameDirectory;
import org.jalvirix.utils.extioexceptions.CouldNotRenameFile;
import org.jalvirix.utils.extioexceptions.FileNotFoundExtIOException;
import org.jalvirix.utils.os.CrossSystem;

public class DefaultFileAccessNIOHandler extends DefaultFileAccessHandler {

    public DefaultFileAccessNIOHandler(UpdateClient updateClient) {
        super(updateClient);
    }

    public DefaultFileAccessNIOHandler(UpdateClient updateClient, AccessCallback callback) {
        super(updateClient, callback);
    }

    /**
     * Files.createDirectories throws FileAlreadyExistsException when something that is not a
     * directory sits at the path. Other IOExceptions are reported as "file exists" only if a plain
     * file now occupies the path; otherwise a generic folder-creation error is thrown.
     */
    @Override
    protected void mkDirsInternal(File dir) throws ExtIOException {
        try {
            Files.createDirectories(dir.toPath());
        } catch (FileAlreadyExistsException e) {
            // a link to a folder counts as the folder; a file in its place does not
            if (!dir.isDirectory()) {
                throw new CouldNotCreateDirectoryExtIOException(UpdTrans.I().getErrorCannotCreateFoldersFileExists(), e, dir);
            }
        } catch (IOException e) {
            if (dir.isFile()) {
                throw new CouldNotCreateDirectoryExtIOException(UpdTrans.I().getErrorCannotCreateFoldersFileExists(), e, dir);
            } else {
                throw new CouldNotCreateDirectoryExtIOException(UpdTrans.I().getErrorCannotCreateFolders(), e, dir);
            }
        }
    }

    /**
     * Throws FileNotFoundExtIOException before touching the disk if the source is missing. The
     * source must exist, and the target's parent folders are created first so a move into a new
     * tree does not fail.
     */
    @Override
    protected void moveImpl(File src, File dest, boolean deleteDest) throws ExtIOException, InterruptedException {
        if (!src.exists()) {
            throw new FileNotFoundExtIOException(UpdTrans.I().getErrorCannotMoveNonExistingFile(src, dest), null, src);
        }
        // Captured before the move because once the source has been moved, src.isDirectory() would
        // return false and the wrong error type would be chosen.
        final boolean isDir = src.isDirectory();
        mkdirs(dest.getParentFile());
        final Path srcPath = toPath(src);
        final Path destPath = toPath(dest);
        try {
            try {
                moveImplInternal(deleteDest, srcPath, destPath);
            } catch (final AccessDeniedException e1) {
                /**
                 * on windows, retry once after a short delay if the source still exists
                 */
                if (!CrossSystem.isWindows()) {
                    throw e1;
                }
                // Retries at most once. If the source vanished during the 500 ms wait, the method
                // returns without error and treats the move as already done.
                getUpdateClient().getLogger().info("Apply workaround for java.nio.file.Files.move(" + srcPath.toString() + "," + destPath.toString() + ")");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                    throw Exceptions.addSuppressed(e2, e1);
                }
                if (src.exists()) {
                    moveImplInternal(deleteDest, srcPath, destPath);
                }
            }
        } catch (final ClosedByInterruptException e) {
            throw wrapClosedByInterruptException(e);
        } catch (final IOException e) {
            // Files are reported with CouldNotRenameFile and directories with
            // CouldNotRenameDirectory, based on isDir.
            if (isDir) {
                throw new CouldNotRenameDirectory(UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dest), e, dest, src);
            } else {
                throw new CouldNotRenameFile(UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dest), e, dest, src);
            }
        } catch (RuntimeException e) {
            throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
        }
    }

    /**
     * If Files.isSameFile shows both paths name one file, for example a hard link, there is
     * nothing to copy. With deleteDest, that case just deletes the source. Without deleteDest, it
     * raises FileAlreadyExistsException explicitly, since a plain Files.move would not refuse it.
     */
    protected void moveImplInternal(boolean deleteDest, final Path srcPath, final Path destPath) throws IOException, FileAlreadyExistsException, InterruptedException {
        if (deleteDest) {
            // Up to five attempts on FileAlreadyExistsException. The sleeps between them are 100,
            // 200, 300 and 400 ms, one second in total, and the fifth failure is rethrown.
            int retryCounter = 0;
            do {
                retryCounter++;
                try {
                    if (!Files.exists(destPath) || !Files.isSameFile(srcPath, destPath)) {
                        Files.move(srcPath, destPath, StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        Files.delete(srcPath);
                    }
                    return;
                } catch (final FileAlreadyExistsException e) {
                    if (retryCounter == 5) {
                        throw e;
                    }
                    try {
                        Thread.sleep(retryCounter * 100);
                    } catch (final InterruptedException e2) {
                        throw Exceptions.addSuppressed(e2, e);
                    }
                }
            } while (true);
        } else {
            if (!Files.exists(destPath) || !Files.isSameFile(srcPath, destPath)) {
                // Without REPLACE_EXISTING, Files.move throws FileAlreadyExistsException when the
                // target exists.
                Files.move(srcPath, destPath);
            } else {
                throw new FileAlreadyExistsException(destPath.toString());
            }
        }
    }

    /**
     * If NIO deletion throws an IOException, java.io.File.delete is tried as a fallback. The call
     * still counts as success (true) when that worked or the file is gone anyway. Only a file that
     * survives both attempts produces CouldNotDeleteFileExtIOException.
     */
    @Override
    protected boolean deleteFileIfExistsImpl(File file) throws ExtIOException, InterruptedException {
        try {
            return Files17.deleteIfExists(toPath(file));
        } catch (final ClosedByInterruptException e) {
            throw wrapClosedByInterruptException(e);
        } catch (final IOException e) {
            if (!file.delete() && file.exists()) {
                throw new CouldNotDeleteFileExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(file), e, file);
            }
            return true;
        } catch (RuntimeException e) {
            throw new CouldNotDeleteFileExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(file), e, file);
        }
    }

    /**
     * An IOException is only logged. It and a null result both fall through to the superclass
     * guess.
     */
    @Override
    public File guessRoot(File file) throws ExtIOException {
        try {
            final Path root = Files17.guessRoot(toPath(file));
            if (root != null) {
                return root.toFile();
            }
        } catch (final IOException e) {
            getLogger().log(e);
        }
        return super.guessRoot(file);
    }

    /**
     * Uses the same fallback scheme as guessRoot: a null from Files17 or a logged IOException
     * defers to the superclass value.
     */
    @Override
    public long getUsableSpace(File file) throws ExtIOException {
        try {
            final Long freeDiskSpace = Files17.getUsableSpace(toPath(file));
            if (freeDiskSpace != null) {
                return freeDiskSpace;
            }
        } catch (final IOException e) {
            getLogger().log(e);
        }
        return super.getUsableSpace(file);
    }

    /**
     * File.toPath throws the unchecked InvalidPathException for names the file system cannot
     * represent. It is converted to a LOCAL ExtIOException so callers only handle the checked
     * type.
     */
    protected Path toPath(File file) throws ExtIOException {
        try {
            return file.toPath();
        } catch (InvalidPathException e) {
            throw new ExtIOException(e, ExtIOException.IOExceptionType.LOCAL);
        }
    }

    /**
     * Takes a READ claim on the source, then a WRITE claim on the target. The nested finally
     * blocks release them in reverse order even when link creation fails.
     */
    @Override
    public void createHardlink(File src, File dest) throws ExtIOException, InterruptedException {
        request(src, FileAccessType.READ);
        try {
            request(dest, FileAccessType.WRITE);
            try {
                final Path srcPath = toPath(src);
                final Path destPath = toPath(dest);
                mkdirs(dest.getParentFile());
                try {
                    // Files.createLink takes the new link first and the existing file second, so
                    // dest becomes a second name for src.
                    Files.createLink(destPath, srcPath);
                } catch (final ClosedByInterruptException e) {
                    throw wrapClosedByInterruptException(e);
                } catch (final IOException e) {
                    // IOException, unsupported-operation and other runtime failures all become the
                    // same hardlink exception, with a null message and both files attached.
                    throw new CouldNotCreateHardlinkExtIOException(null, e, src, dest);
                } catch (UnsupportedOperationException e) {
                    throw new CouldNotCreateHardlinkExtIOException(null, e, src, dest);
                } catch (RuntimeException e) {
                    throw new CouldNotCreateHardlinkExtIOException(null, e, src, dest);
                }
            } finally {
                release(dest, FileAccessType.WRITE);
            }
        } finally {
            release(src, FileAccessType.READ);
        }
    }
}
