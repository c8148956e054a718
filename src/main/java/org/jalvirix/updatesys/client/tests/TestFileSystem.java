/*
 * Runs the same secure-write and move cases against two FileAccessHandler implementations, the
 * default one and the NIO one. runTest sets the application name first, because the temp files
 * come from Application.generateNumberedTempResource, then swaps the static fs handler and reruns
 * both case methods. Each helper takes a fresh number from the shared COUNTER and records its file
 * in CLEANUP, which the finally block deletes even when a case fails. An expected failure is
 * checked by catching its exception; reaching the next line throws WTFException instead.
 */
package org.jalvirix.updatesys.client.tests;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.testframework.AWTest;
import org.jalvirix.updatesys.client.DefaultFileAccessHandler;
import org.jalvirix.updatesys.client.DefaultFileAccessNIOHandler;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.extioexceptions.CouldNotRenameFile;
import org.jalvirix.utils.extioexceptions.CouldNotWriteFileExtIOException;
import org.jalvirix.utils.extioexceptions.FileNotFoundExtIOException;

public class TestFileSystem extends AWTest {

    private static FileAccessHandler fs;
    /**
     * Every temp path handed out by the helpers, whether or not the file was ever created.
     */
    private static List<File>        CLEANUP = new CopyOnWriteArrayList<File>();

    public static void main(String[] args) throws Exception {
        AWTest.run();
    }

    /**
     * With the last argument false, writing over an existing file must throw
     * CouldNotWriteFileExtIOException; with true it overwrites an existing file or creates a new
     * one.
     */
    private static void testSecureWrite() throws ExtIOException, UnsupportedEncodingException, IOException {
        try {
            fs.secureWrite(createExistingFileWithContent(), "test".getBytes(), false);
            throw new WTFException();
        } catch (CouldNotWriteFileExtIOException e) {
            // expected: existing file must not be overwritten
        }

        fs.secureWrite(createExistingFileWithContent(), "test".getBytes(), true);
        fs.secureWrite(createNonExistinghPath(), "test".getBytes(), true);
        fs.secureWrite(createNonExistinghPath(), "test".getBytes(), true);

    }

    /**
     * Covers a move to a free target, a refused move onto an existing file, an allowed overwrite,
     * and a missing source, which throws FileNotFoundExtIOException even with overwrite on.
     */
    protected static void testMoveFile() throws ExtIOException, InterruptedException, UnsupportedEncodingException, IOException {
        fs.moveFile(createExistingFileWithContent(), createNonExistinghPath(), false);

        try {
            File a = createExistingFileWithContent();
            File b = createExistingFileWithContent();

            fs.moveFile(a, b, false);
            throw new WTFException();
        } catch (CouldNotRenameFile e) {
            // expected: target exists and overwrite is off
        }
        fs.moveFile(createExistingFileWithContent(), createExistingFileWithContent(), true);

        try {
            fs.moveFile(createNonExistinghPath(), createExistingFileWithContent(), true);
            throw new WTFException();
        } catch (FileNotFoundExtIOException e) {
            // expected: source does not exist
        }

    }

    /**
     * The path is registered for cleanup even though it does not exist yet, because the cases may
     * create a file there.
     */
    private static File createNonExistinghPath() {
        File file = Application.generateNumberedTempResource("test " + (COUNTER++));
        if (file.exists()) {
            throw new WTFException(file.getAbsolutePath());
        }
        CLEANUP.add(file);
        return file;
    }

    /**
     * Shared by both helpers, so each call gets a distinct name within one run: "test 0", "test
     * 1", and so on.
     */
    private static int COUNTER = 0;

    private static File createExistingFileWithContent() throws UnsupportedEncodingException, IOException {
        File file = Application.generateNumberedTempResource("test " + (COUNTER++));
        // The content is written with both data and metadata synced, then the path is checked to
        // be a regular file before it is returned.
        IO.secureWrite(file, "test".getBytes("UTF-8"), IO.SYNC.META_AND_DATA);
        if (!file.isFile()) {
            throw new WTFException(file.getAbsolutePath());
        }
        CLEANUP.add(file);
        return file;
    }

    @Override
    public void runTest() throws Exception {
        try {
            Application.setApplication(".tests");
            fs = new DefaultFileAccessHandler(null);
            testMoveFile();
            testSecureWrite();

            fs = new DefaultFileAccessNIOHandler(null);
            testMoveFile();
            testSecureWrite();
        } finally {
            for (File clean : CLEANUP) {
                // If delete fails but the file exists, deletion is deferred to JVM exit; a path
                // that was never created fails delete too, but isFile skips it.
                if (!clean.delete() && clean.isFile()) {
                    clean.deleteOnExit();
                }
            }
        }
    }
}
