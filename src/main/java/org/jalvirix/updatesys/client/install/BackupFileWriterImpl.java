/*
 * Appends installer actions to the backup journal in the format BackupFileReader parses: an ID
 * line, then one line per parameter, with entries separated by \r\n. In append mode the
 * constructor first reads the existing file and remembers the hash of every entry, so write()
 * skips an action already recorded there. Each write is flushed at once, so every entry written so
 * far is handed to the underlying stream.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.ClosedByInterruptException;
import java.util.HashSet;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.updatesys.client.DefaultFileAccessHandler;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;

public class BackupFileWriterImpl extends AbstractBackupFileWriter {
    private final BufferedWriter   writer;
    /**
     * Entries written, plus one if the file was non-empty when opened; any value above zero means
     * the next entry needs a leading separator.
     */
    private int                    counter;
    private final File             file;
    /**
     * Hashes of entries already in the file when appending; null otherwise, which turns the
     * duplicate check off.
     */
    private final HashSet<Integer> set;
    private FileOutputStream       fos;

    public BackupFileWriterImpl(final UpdateClient cl, final File file) throws ExtIOException, InterruptedException {
        this(cl, file, false);
    }

    public BackupFileWriterImpl(final UpdateClient cl, final File file, final boolean appendIfExists) throws ExtIOException, InterruptedException {
        this.file = file;
        file.getParentFile().mkdirs();
        if (appendIfExists && file.exists() && file.length() > 0) {
            this.set = new HashSet<Integer>();
            InstallerAction action;

            BackupFileReader br;
            try {
                br = new BackupFileReader(cl, file);
                try {
                    while ((action = br.read()) != null) {
                        this.set.add(action.hashCode());
                    }
                } finally {
                    br.close();
                }
            } catch (final ExtIOException e) {
                throw e;
            } catch (final ClosedByInterruptException e) {
                throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
            } catch (final IOException e) {
                throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
            }
        } else {
            this.set = null;
        }
        try {
            final FileAccessHandler fileSystem = cl.getFileSystem();
            fileSystem.mkdirs(file.getParentFile());
            this.writer = new BufferedWriter(new OutputStreamWriter(this.fos = fileSystem.openFileOutputStream(file, appendIfExists), "UTF-8"));

        } catch (final ExtIOException e) {
            // If the stream was opened it is closed here; a close error is attached as suppressed,
            // so the original exception is still the one thrown.
            try {
                if (this.fos != null) {
                    this.fos.close();
                }
            } catch (final IOException e1) {
                Exceptions.addSuppressed(e, e1);
            }

            throw e;
        } catch (final UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch marks an impossible state.
            throw new WTFException(e);
        }

        // a non-empty file needs a line separator before the next entry
        this.counter = this.file.length() > 0 ? 1 : 0;
    }

    @Override
    public void close() throws IOException {
        try {
            this.writer.close();
        } catch (final Throwable e) {
        }
        try {
            this.fos.close();
        } catch (final Throwable ignore) {

        }
    }

    @Override
    public boolean write(final InstallerAction action) throws IOException {
        if (action == null) {
            return false;
        }
        // Example: a NEW entry for a/b.jar hashes the text "NEW\r\na/b.jar", the same text its
        // line pair in the file yields once read back, so writing it again returns false.
        if (this.set != null && this.set.contains(action.hashCode())) {
            return false;
        }
        if (this.counter > 0) {
            this.writer.write("\r\n");
        }
        ++this.counter;

        this.writer.write(action.getID());
        for (final String s : action.getParameters()) {
            this.writer.write("\r\n");
            this.writer.write(s);
        }
        this.writer.flush();

        return true;
    }

}
