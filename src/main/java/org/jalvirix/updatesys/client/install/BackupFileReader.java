/*
 * Reads the backup journal back as a sequence of installer actions while tracking how far through
 * the file it has got. Each entry starts with an ID line that picks the action class, and that
 * class's static read consumes the parameter lines that follow from the same reader. Progress
 * comes from counting the UTF-8 bytes of each line returned, so getProgress only moves as read()
 * pulls lines.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;

public class BackupFileReader {
    private BufferedReader reader;
    private long           size;
    private long           loaded;

    public BackupFileReader(final UpdateClient cl, final File file) throws UnsupportedEncodingException, MalformedURLException, ExtIOException, InterruptedException {
        this.size = file.length();
        this.loaded = 0;

        this.reader = new BufferedReader(new InputStreamReader(cl.getFileSystem().openFileInputStream(file), "UTF-8")) {
            @Override
            public String readLine() throws IOException {
                final String ret = super.readLine();
                if (ret != null) {
                    // line bytes plus the \r\n separator
                    loaded += ret.getBytes("UTF-8").length + 2;
                }
                return ret;
            }
        };

    }

    public void close() throws IOException {
        try {
            this.reader.close();
        } catch (final Throwable e) {
        }
    }

    public double getProgress() {
        // An empty file counts as fully read; the byte count assumes two-byte separators and can
        // overshoot, for example by 2 when the last line has no trailing \r\n, so the ratio is
        // clamped to 1.
        return this.size == 0 ? 1d : Math.min(1d, this.loaded / (double) this.size);
    }

    /**
     * Returns the next action, or null at end of input; blank lines between entries are skipped,
     * and a non-blank line matching no known ID fails with an ExtIOException carrying that line.
     */
    public InstallerAction read() throws IOException {
        // ignoring empty lines in backup file
        String line = "";
        do {
            line = this.reader.readLine();
        } while ("".equals(line));
        if (ReplaceExistingFileInstallAction.ID.equals(line)) {
            return ReplaceExistingFileInstallAction.read(this.reader);
        }
        if (NewFileInstallAction.ID.equals(line)) {
            return NewFileInstallAction.read(this.reader);
        }
        if (DeleteFileOrFolderV1.ID.equals(line)) {
            return DeleteFileOrFolderV1.read(this.reader);
        }
        if (DeleteFileOrFolderV2.ID.equals(line)) {
            return DeleteFileOrFolderV2.read(this.reader);
        }
        if (MergeJarFilesAction.ID.equals(line)) {
            return MergeJarFilesAction.read(this.reader);
        }
        if (line != null) {
            throw new ExtIOException(UpdTrans.I().getErrorUnknownEntry(), ExtIOException.IOExceptionType.LOCAL, line);
        }
        // At end of input progress is forced to exactly 1.
        this.loaded = this.size;
        return null;
    }
}
