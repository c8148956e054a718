/*
 * Declares the filesystem operations that the update client routes through a replaceable handler,
 * so that moving, copying, writing, reading, deleting, linking and measuring files can be done
 * differently. Many methods may throw InterruptedException as well as ExtIOException, so FileList
 * runs its calls inside non-interruptible runnables. request and release take a file plus any
 * number of FileAccessType values.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.IO;

/**
 * Instances of this class are used to do all access to the filesystem. if special access is needed, you can implement it here and
 * provide your own FileAccessHandler
 *
 *
 */
public interface FileAccessHandler {
    /**
     * FileList passes overwriteExisting true here to put a merged temporary list, or a backup,
     * over the list file.
     */
    public void moveFile(File absoluteFile, File fileToDirect, boolean overwriteExisting) throws InterruptedException, ExtIOException;

    /**
     * FileList.init calls this with overwrite false and a null sync to take its backup.
     */
    public void copyFile(File absoluteFile, File fileToDirect, boolean overwriteExisting, IO.SYNC sync) throws InterruptedException, ExtIOException;

    public void writeToFile(File file, byte[] bytes, boolean overwrite) throws InterruptedException, ExtIOException;

    /**
     * Unlike writeToFile, this is not declared to throw InterruptedException.
     */
    void secureWrite(File file, byte[] bytes, boolean overwrite) throws ExtIOException;

    void release(File file, FileAccessType... values) throws ExtIOException;

    void request(File file, FileAccessType... values) throws ExtIOException;

    public boolean deleteFileIfExists(File file) throws InterruptedException, ExtIOException;

    public FileInputStream openFileInputStream(File file) throws ExtIOException;

    public FileOutputStream openFileOutputStream(File file, boolean append) throws ExtIOException;

    public void createHardlink(File newLink, File existing) throws InterruptedException, ExtIOException;

    public String readFileToString(File file) throws InterruptedException, ExtIOException;

    public String secureReadFileToString(File file) throws InterruptedException, ExtIOException;

    public void copyFolderRecursive(File sourceFolder, File destFolder, boolean overwriteExisting, FileFilter accept, IO.SYNC sync) throws InterruptedException, ExtIOException;

    public boolean mkdirs(File folder) throws InterruptedException, ExtIOException;

    public long getUsableSpace(File file) throws ExtIOException;

    public File guessRoot(File localfile) throws ExtIOException;

}
