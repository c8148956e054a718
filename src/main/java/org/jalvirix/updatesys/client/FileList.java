/*
 * Keeps a persistent list of relative paths with one line per entry: D-path for folders or
 * F-hash-path-timestamp for files. The list is changed in batches. init backs up the current list
 * and opens a session. addFile writes new entries to a temporary file, and removeFile marks paths
 * in an in-memory map. flush appends the old list's surviving lines after the new ones and moves
 * the result over the list. close commits by deleting the backup, revert restores it, and walk
 * streams the list to a FileListWalker.
 */
package org.jalvirix.updatesys.client;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.NonInterruptibleRunnable;
import org.jalvirix.utils.NonInterruptibleRunnableException;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.formatter.HexFormatter;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.CountingInputStream;
import org.jalvirix.utils.os.CrossSystem;

public class FileList {
    /**
     * Create a SHA256 for a File
     *
     * @param file
     * @return
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    static public String getSHA256(File file) throws NoSuchAlgorithmException, IOException {
        // Null, missing files and directories are rejected before any stream is opened, so the
        // digest loop reads only an existing non-directory.
        if (file == null) { throw new NullPointerException(); }
        if (!file.exists()) { throw new FileNotFoundException(file.getAbsolutePath()); }
        if (file.isDirectory()) { throw new FileNotFoundException(file + " is a Directory"); }
        FileInputStream fis = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            // Reads in 32767-byte chunks until read returns -1; zero-length reads are skipped
            // rather than fed to the digest.
            byte[] b = new byte[0x7fff];
            fis = new FileInputStream(file);
            int n = 0;
            while ((n = fis.read(b)) >= 0) {
                if (n > 0) {
                    md.update(b, 0, n);
                }
            }
        } finally {
            // The stream is closed even when reading fails, and a close failure is ignored so that
            // the original exception propagates.
            try {
                fis.close();
            } catch (Throwable e) {
            }
        }
        byte[] digest = md.digest();
        // The hex string returned here is the hash field of F lines.
        return HexFormatter.byteArrayToHex(digest);
    }

    /**
     * Set by close and revert and never reset; after that, addFile and removeFile throw.
     */
    private boolean                        closed  = false;
    /**
     * True between init and close or revert; it prevents a second setup and makes flush do nothing
     * outside a session.
     */
    private boolean                        opened  = false;
    private final UpdateClient             client;
    private final FileAccessHandler        fileSystem;
    /**
     * addFile flushes once set holds more than this many paths, which bounds the in-memory map:
     * the 10001st pending path triggers a commit.
     */
    private final static int               COMPARE_SETSIZE_LIMIT = 10000;
    /**
     * Pending changes of the current batch, keyed by relative path. True means the entry was
     * written to output, false means its old line is to be dropped. At merge, old lines for any
     * key in this map are skipped.
     */
    private HashMap<String, Boolean>       set;
    /**
     * Writer to tmpfile for the current batch; it is created lazily and set back to null after
     * each flush.
     */
    private LinecountWriter                output;
    private File                           tmpfile;
    /**
     * Copy of the list taken at init. It stays on disk for the whole session, so finding it at the
     * next init means a session never finished.
     */
    private File                           backup;
    private final File                     file;
    private final LogInterface             logger;

    public FileList(UpdateClient client, File path, LogInterface logInterface) throws IOException {
        // Rewrites the path for either separator style: for example, .../cfg/versioninfo/JD/x
        // becomes .../update/versioninfo/JD/x, and other paths are kept as they are.
        if (path != null) {
            // hashlists belong to the update folder, not to cfg
            path = new File(path.getAbsolutePath().replace("/cfg/versioninfo/JD", "/update/versioninfo/JD").replace("\\cfg\\versioninfo\\JD", "\\update\\versioninfo\\JD"));
        }
        this.file = path;

        this.logger = logInterface;
        logger.info("FileList at " + file.getAbsolutePath() + " Size: " + file.length());
        output = null;
        this.client = client;
        // The handler is fetched once here and used for every file operation this list performs
        // through it.
        fileSystem = client.getFileSystem();
    }

    /**
     * Add a File to the list.
     * 
     * @param f
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public void addFile(final AbsoluteFile f) throws IOException, NoSuchAlgorithmException {
        if (closed) { throw new IOException("File has already been closed"); }
        if (!f.exists()) { throw new IOException("File " + f + " does not exist!"); }
        logger.info("add File" + f);
        // A file that cannot be expressed relative to its base is logged and skipped without
        // opening a session.
        final String rel = f.getRelative();
        if (rel == null) {
            logger.info(" warning. cannot convertToRelPath " + f);
            return;
        }
        // init runs only once the relative path is known, so the first successful add or remove
        // opens the session and takes the backup.
        init();
        logger.info("add relative" + rel);

        // Only an earlier add in this batch counts as a duplicate. A path marked false by
        // removeFile is written again and flips back to true, so its new line replaces the old one
        // at merge.
        if (set.get(rel) == Boolean.TRUE) {
            logger.info(" warning. List already contains " + rel);
            return;
        }
        if (output == null) {
            logger.info(" Create new Outputstream: " + tmpfile);
            // Only the first add of a batch creates the writer. flush resets it to null, so the
            // next add reopens tmpfile with append false, after creating its parent folder.
            output = new NonInterruptibleRunnable<LinecountWriter, IOException>() {

                @Override
                public LinecountWriter run() throws IOException, InterruptedException {
                    fileSystem.mkdirs(tmpfile.getParentFile());
                    return new LinecountWriter(new OutputStreamWriter(fileSystem.openFileOutputStream(tmpfile, false), "UTF-8"));
                }
            }.startAndWait();
        }
        // Folder lines are D-path; file lines are F-hash-path-lastModified. This is the layout
        // that mergeLists and walk parse by fixed offsets.
        if (f.isDirectory()) {
            output.write("D");
            output.write("-");
            output.write(rel);
            output.newLine();

            // The entry count is advanced by hand because LinecountWriter does not count newLine
            // calls.
            output.incLines();
            set.put(rel, true);

        } else {
            output.write("F");
            output.write("-");
            output.write(getHash(f));
            output.write("-");
            output.write(rel);
            output.write("-" + f.lastModified());
            output.newLine();
            output.incLines();
            set.put(rel, true);
        }
        if (set.size() > COMPARE_SETSIZE_LIMIT) {
            logger.info("Hashset Size limit reached " + COMPARE_SETSIZE_LIMIT);

            flush();
        }
    }

    public void close() throws FileNotFoundException, IOException {

        // Without a session there is nothing to commit, and closed stays false in that case.
        if (!opened) { return; }
        // closed is set before flush so that no add or remove can start a new batch, while opened
        // is still true so that flush still merges.
        closed = true;

        flush();

        new NonInterruptibleRunnableException<ExtIOException>() {

            @Override
            protected void execute() throws ExtIOException, InterruptedException {
                // Deleting the backup is the commit point: once the backup is gone, init no longer
                // restores the older list.
                fileSystem.deleteFileIfExists(backup);
            }
        }.startAndWait();

        opened = false;

    }

    public void flush() throws FileNotFoundException, IOException {
        new NonInterruptibleRunnableException<IOException>() {

            @Override
            protected void execute() throws IOException, InterruptedException {
                try {
                    synchronized (this) {
                        // Outside a session there is no set or tmpfile to merge.
                        if (!opened) { return; }
                    }
                    // A batch of removals alone has no writer yet, so one is opened here to
                    // receive the filtered old list.
                    if (output == null) {
                        logger.info(" Create new Outputstream: " + tmpfile);

                        output = new LinecountWriter(new OutputStreamWriter(fileSystem.openFileOutputStream(tmpfile, false), "UTF-8"));
                    }
                    // At this point the line count covers only the batch's new entries.
                    logger.info("Merged. diff size: " + output.getLines());
                    // Old lines are appended after the new ones, leaving out every path in set.
                    // Added entries therefore replace their old line, and removed ones disappear.
                    mergeLists(file, output, set);
                    output.close();
                    // The merged temporary file replaces the list, while the backup from init
                    // stays, so revert still returns to the list as it was before the session.
                    fileSystem.moveFile(tmpfile, file, true);
                    logger.info("Merged. new listsize: " + output.getLines());
                    output = null;
                    // Clearing set starts a new batch, because the merged entries now live in the
                    // list file.
                    set.clear();
                } finally {
                    try {
                        // Closes the writer if the merge failed part way; after a success output
                        // is null, and the resulting exception is ignored as well.
                        output.close();
                    } catch (final Throwable e) {
                    }
                }
            }
        }.startAndWait();

    }

    private String getHash(File f) throws NoSuchAlgorithmException, IOException {
        // With hashing off, the hash field is filled with a fixed zero string, so the line keeps
        // the layout that mergeLists and walk parse.
        if (!isHashSupportEnabled()) { return "0000000000000000000000000000000000000000000000000000000000000000"; }
        return getSHA256(f);
    }

    public void init() throws IOException {
        // The check runs once without the lock and again inside it, so concurrent callers set up
        // the session only once.
        if (opened) { return; }
        synchronized (this) {

            if (opened) { return; }
            opened = true; // /MUST be included for proper close;
            backup = new File(file.getAbsolutePath() + ".backup");
            // A backup here means an earlier session ended without close deleting it or revert
            // moving it back, so the list is first reset to that state.
            if (backup.exists()) {
                // restore backup if backup exists
                new NonInterruptibleRunnableException<ExtIOException>() {

                    @Override
                    protected void execute() throws ExtIOException, InterruptedException {

                        fileSystem.moveFile(backup, file, true);
                    }
                }.startAndWait();

            }
            if (file.exists()) {
                new NonInterruptibleRunnableException<ExtIOException>() {

                    @Override
                    protected void execute() throws ExtIOException, InterruptedException {
                        logger.info(" copy " + file + " to " + backup);
                        // Overwrite is false: any earlier backup was just moved back over the
                        // list, so the copy goes to a free name.
                        fileSystem.copyFile(file, backup, false, null);

                    }
                }.startAndWait();
            } else {
                logger.info(file + " does not exist");
            }

            set = new HashMap<String, Boolean>();

            // The temporary and backup files sit beside the list, with .tmp and .backup appended
            // to its full name.
            tmpfile = new File(file.getAbsolutePath() + ".tmp");
        }
    }

    /**
     * Hashing is disabled on windows platforms
     * 
     * @return
     */
    public boolean isHashSupportEnabled() {
        return !CrossSystem.isWindows();
    }

    protected void mergeLists(final File list, final LinecountWriter output, final HashMap<String, Boolean> set) throws FileNotFoundException, IOException, InterruptedException {

        // A missing list contributes nothing, so the output holds only the batch's new entries.
        if (!list.exists()) { return; }
        FileInputStream fis = null;
        int lastIndex = -1;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(fis = fileSystem.openFileInputStream(list)), "UTF-8"));
            String line;

            while ((line = reader.readLine()) != null) {
                // A leading byte order mark is stripped before the line type is checked.
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }

                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                String path;
                // A D line needs at least one path character after the D- prefix.
                if (line.charAt(0) == 'D') {
                    if (line.length() < 3) {
                        logger.severe("Bad Line in FileList: " + line);

                        continue;
                    }
                    path = line.substring(2);

                } else {
                    // Any other line is parsed as a file line. Its path runs from index 67 (after
                    // F-, a 64-character hash and a dash) up to the last dash, so paths may
                    // themselves contain dashes. Example: F-, the hash, then -a-123 puts 'a' at 67
                    // and the last dash at 68; an empty path puts the dash at 67, and the line is
                    // rejected.
                    lastIndex = line.lastIndexOf("-");
                    if (lastIndex < 68) {
                        logger.severe("Bad Line in FileList: " + line);

                        continue;
                    }
                    path = line.substring(67, lastIndex);
                }
                if (set.containsKey(path)) {
                    continue;
                }

                output.write(line);
                output.newLine();
                output.incLines();
            }

        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Remove a File from the list
     * 
     * @param file
     * @throws IOException
     */
    public void removeFile(AbsoluteFile file) throws IOException {
        if (closed) { throw new IOException("File has already been closed"); }
        final String relative = file.getRelative();

        // As in addFile, paths that cannot be made relative are logged and ignored.
        if (relative == null) {
            logger.info(" warning. cannot convertToRelPath " + file);
            return;
        }
        removeFile(relative);
    }

    public void removeFile(String relative) throws IOException {
        if (closed) { throw new IOException("File has already been closed"); }
        init();
        logger.info("Remove " + relative);
        final Boolean value = set.get(relative);
        if (value == Boolean.FALSE) {
            logger.info(" warning. List " + relative + " is already on remove list");
            return;
        }

        // An unknown path only needs marking, and the next merge drops its old line.
        if (value == null) {
            set.put(relative, false);
        } else {
            // extended list needs flush before it can be shrinked again.
            flush();
            // flush has emptied set, so this mark starts the next batch and removes the
            // just-committed line at the next merge.
            set.put(relative, false);
        }
    }

    public void revert() throws FileNotFoundException, IOException {
        if (!opened) { return; }
        // As in close, the session ends for good, and later adds and removes throw.
        closed = true;
        new NonInterruptibleRunnableException<IOException>() {

            @Override
            protected void execute() throws IOException, InterruptedException {
                if (output != null) {
                    output.close();
                    output = null;
                }
                // The uncommitted batch is discarded together with the temporary file.
                fileSystem.deleteFileIfExists(tmpfile);
                // A backup exists only if the list existed at init. Either the list from before
                // the session comes back, or the list created in this session is deleted; flushes
                // made during the session are undone either way.
                if (backup.exists()) {
                    fileSystem.moveFile(backup, file, true);
                } else {
                    fileSystem.deleteFileIfExists(file);
                }
            }
        }.startAndWait();
        opened = false;
    }

    public void walk(FileListWalker fileListWalker) throws FileNotFoundException, IOException, InterruptedException {
        // Pending changes are merged first so that the walk sees them; outside a session flush
        // does nothing, and the file is read as it is.
        flush();
        FileInputStream fis = null;

        String line;

        try {
            final CountingInputStream cis;
            // The counting stream sits under the buffer, so it counts bytes read ahead into the
            // buffer rather than bytes of the lines handed out.
            final BufferedReader f = new BufferedReader(new InputStreamReader(new BufferedInputStream(cis = new CountingInputStream(fis = fileSystem.openFileInputStream(file))), "UTF-8"));

            while ((line = f.readLine()) != null) {
                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                final char type = line.charAt(0);
                if (type == 'F') {
                    // Uses the same offsets as mergeLists: the hash at 2 to 66, the path from 67
                    // up to the last dash, and the timestamp after it.
                    final String hash = line.substring(2, 66);
                    final String path = line.substring(67, line.lastIndexOf("-"));
                    final long timestamp = Long.parseLong(line.substring(line.lastIndexOf("-") + 1));
                    // Example: with 4096 of 10000 bytes pulled into the buffer, progress is
                    // 0.4096.
                    double progress = (double) cis.transferedBytes() / file.length();
                    fileListWalker.fileStep(hash, path, timestamp, progress);
                } else if (type == 'D') {
                    // A folder line carries only the path after D-, and lines of any other type
                    // are passed over.
                    String path = line.substring(2);
                    fileListWalker.folderStep(path);
                }

            }

        } finally {
            if (fis != null) {
                fis.close();

            }
        }

    }

}
