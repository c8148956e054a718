/*
 * Builds a new jar from a local jar and a diff jar: the result gets the diff's manifest (or else
 * the local one), then every diff entry, then the local entries that the diff neither replaced nor
 * marked as removed. mergeJarDelta drives this, and the order matters: the first copyJarEntries
 * pass, over the diff, fills the shared remove and modified sets, and the second pass, over the
 * local jar, checks them. Entries named *.removed in the diff carry deletions by file, directory
 * or path prefix and are never copied. The sets are cleared when the merge ends, and the diff file
 * is deleted once the result has closed without error.
 */
package org.jalvirix.updatesys.client.jardelta;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.LogAndIgnoreException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.RemovedJarFile;
import org.jalvirix.utils.ByteArrayWrapper;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.logging2.LogInterface;

public class JarDeltaMerge {

    private final File diffFile;
    private final File localFile;
    private final File resultFile;
    /**
     * 32767-byte copy buffer shared by copyJarEntries and writeManifest.
     */
    private final byte[] buffer = new byte[0x7FFF];
    /**
     * Size of the BufferedOutputStream around the result file, 1048576 bytes by default; 0 or less
     * writes unbuffered.
     */
    private int outputBufferSize = 1024 * 1024;
    /**
     * Removal paths from the diff pass as UTF-8 bytes: exact files and exact directories here, and
     * in removeRecursive the prefixes whose whole subtree is dropped from the local jar.
     */
    private final HashSet<ByteArrayWrapper> removeFile = new HashSet<ByteArrayWrapper>();
    private final HashSet<ByteArrayWrapper> removeDirectory = new HashSet<ByteArrayWrapper>();
    private final List<byte[]> removeRecursive = new ArrayList<byte[]>();
    /**
     * Paths the diff jar itself supplies, so the local pass skips its copy of the same path
     * instead of writing a second entry.
     */
    private final HashSet<ByteArrayWrapper> modifiedFiles = new HashSet<ByteArrayWrapper>();
    private final HashSet<ByteArrayWrapper> modifiedFolders = new HashSet<ByteArrayWrapper>();
    private boolean logUpdates;
    /**
     * Optional; when it is null, no notifications are sent.
     */
    private final UpdateNotifyInterface     callback;

    public JarDeltaMerge(final File diffFile, final File localFile,
	    final File resultFile) {
	this(diffFile, localFile, resultFile, null);

    }

    public JarDeltaMerge(final File diffFile, final File localFile,
	    final File resultFile, final UpdateNotifyInterface callback) {
	this.diffFile = diffFile;
	this.localFile = localFile;
	this.resultFile = resultFile;
	this.callback = callback;
    }

    private final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * returns true if data starts with startsWith
     *
     * @param data
     * @param startsWith
     * @return
     */
    public final static boolean startsWith(final byte[] data,
	    final byte[] startsWith) {
	// An empty prefix never matches, so a RECURSIVE removal with an empty path removes nothing;
	// for example, prefix "lib/" matches "lib/a.class", but data "li" is shorter than the prefix
	// and gives false.
	if (startsWith.length == 0 || startsWith.length > data.length) {
	    return false;
	}
	for (int index = 0; index < startsWith.length; index++) {
	    if (data[index] != startsWith[index]) {
		return false;
	    }
	}
	return true;
    }

    /**
     * reads source into dest
     *
     * @param updateClient
     * @param sourceFile
     * @param dest
     * @param sourceIsDiff
     * @return
     * @throws IOException
     */
    public int copyJarEntries(final UpdateClient updateClient, final File sourceFile,
	    final JarOutputStream dest, final boolean sourceIsDiff) throws IOException {
    final LogInterface logger = updateClient.getLogger();
	int ret = 0;
	final FileAccessHandler fileSystem = updateClient.getFileSystem();
	final FileInputStream fis = fileSystem.openFileInputStream(sourceFile);
	final ZipInputStream zis = new ZipInputStream(fis);
	try {
	    sourceFile: while (true) {
		final ZipEntry sourceEntry = zis.getNextEntry();
		if (sourceEntry == null) {
		    break;
		}
		final String path = sourceEntry.getName();
		// Identity comparison: the callback fires only when the very File object given to the
		// constructor is passed in, as mergeJarDelta does.
		if (diffFile == sourceFile && callback != null)
		{
		    callback.onUpdatedJarDiff(path);
		}
		if (path.endsWith(".removed")) {
		    // read only, do not close the stream
		    final InputStream is = new FilterInputStream(zis) {

			@Override
			public void close() throws IOException {
			}
		    };
		    // parse RemovedJarFile
		    final RemovedJarFile removedJarFile;
		    try {
			removedJarFile = RemovedJarFile.readZipEntry(is);
		    } finally {
			// close the entry stream
			is.close();
		    }
		    // Removal markers found in the local jar are read and ignored; only the diff pass
		    // records them.
		    if (sourceIsDiff) {
			final byte[] pathBytes = removedJarFile.getPath()
				.getBytes(UTF8);
			final ByteArrayWrapper wrapper = new ByteArrayWrapper(
				pathBytes, 0, pathBytes.length, false,
				removedJarFile.getPath().hashCode());
			switch (removedJarFile.getMode()) {
			case FILE:
			    removeFile.add(wrapper);
			    break;
			case DIRECTORY:
			    removeDirectory.add(wrapper);
			    break;
			case RECURSIVE:
			    removeRecursive.add(pathBytes);
			    break;
			default:
			    throw new IOException("Unsupported Mode:"
				    + removedJarFile.getMode() + "|Path:"
				    + path);
			}
		    }
		    continue;
		} else if ("META-INF/MANIFEST.MF".equals(path)) {
		    // writeManifest has already written the manifest, and copying it again would add a
		    // second entry with the same name.
		    continue;
		}
		final byte[] pathBytes = path.getBytes(UTF8);
		final ByteArrayWrapper wrapper = new ByteArrayWrapper(pathBytes,
			0, pathBytes.length, false, path.hashCode());
		if (sourceIsDiff) {
		    if (sourceEntry.isDirectory()) {
			modifiedFolders.add(wrapper);
		    } else {
			modifiedFiles.add(wrapper);
		    }
		} else {
		    if (sourceEntry.isDirectory()) {
			// The local entry is dropped when the diff removes it or has already written its own
			// version of it.
			if (removeDirectory.contains(wrapper)
				|| modifiedFolders.contains(wrapper)) {
			    // was modified or new file exists in diffJar. skip
			    // (will be added by diff jar later)
			    continue;
			}
		    } else {
			if (removeFile.contains(wrapper)
				|| modifiedFiles.contains(wrapper)) {
			    // was modified or new file exists in diffJar. skip
			    // (will be added by diff jar later)
			    continue;
			}
		    }
		    // Compares bytes against each RECURSIVE prefix; the labelled continue moves on to the
		    // next jar entry, not the next prefix.
		    for (final byte[] purgePath : removeRecursive) {
			if (startsWith(pathBytes, purgePath)) {
			    // must be removed from local version
			    continue sourceFile;
			}
		    }
		}
		if (isLogUpdates()) {
		    if (JarDeltaMerge.this.diffFile == sourceFile) {
			logger.info("update:" + sourceEntry.getName() + "|size:"
				+ sourceEntry.getSize() + "|method:"
				+ sourceEntry.getMethod());
		    } else {
			logger.info("copy:" + sourceEntry.getName() + "|size:"
				+ sourceEntry.getSize() + "|method:"
				+ sourceEntry.getMethod());
		    }
		}
		final JarEntry destEntry = new JarEntry(sourceEntry.getName());
		destEntry.setTime(sourceEntry.getTime());
		destEntry.setExtra(sourceEntry.getExtra());
		final boolean isFileEntry = !sourceEntry.isDirectory();
		/**
		 * stored entries need size, compressed size and crc set before
		 * writing; all others are written deflated.
		 */
		if (isFileEntry) {
		    switch (sourceEntry.getMethod()) {
		    case ZipEntry.STORED:
			destEntry.setMethod(ZipEntry.STORED);
			destEntry.setSize(sourceEntry.getSize());
			destEntry.setCompressedSize(
				sourceEntry.getCompressedSize());
			destEntry.setCrc(sourceEntry.getCrc());
			break;
		    default:
			destEntry.setMethod(ZipEntry.DEFLATED);
		    }
		    dest.putNextEntry(destEntry);
		    // read all Bytes
		    final InputStream is = new FilterInputStream(zis) {

			@Override
			public void close() throws IOException {
			}
		    };
		    try {
			int len = -1;
			while ((len = is.read(buffer)) != -1) {
			    if (len > 0) {
				dest.write(buffer, 0, len);
			    }
			}
		    } finally {
			// close the entry stream
			is.close();
		    }
		    // mark as read
		    ret++;
		} else {
		    // Directory entries carry no data and are not counted in the return value.
		    dest.putNextEntry(destEntry);
		}
		dest.closeEntry();
	    }
	} finally {
	    zis.close();
	}
	return ret;
    }

    public boolean isLogUpdates() {
	return logUpdates;
    }

    public void setLogUpdates(boolean logUpdates) {
	this.logUpdates = logUpdates;
    }

    public int getOutputBufferSize() {
	return outputBufferSize;
    }

    public void mergeJarDelta(final UpdateClient updateClient) throws IOException, InterruptedException {
    final LogInterface logger = updateClient.getLogger();
	logger.info("Merge Jar " + localFile + " + " + diffFile + " = "
		+ resultFile);
	FileOutputStream stream = null;
	JarOutputStream out = null;
    final FileAccessHandler fileSystem = updateClient.getFileSystem();
	try {

	    fileSystem.deleteFileIfExists(resultFile);
	    fileSystem.mkdirs(resultFile.getParentFile());

	    stream = fileSystem.openFileOutputStream(resultFile, false);
	    final int bufferSize = this.getOutputBufferSize();
	    if (bufferSize > 0) {
		out = new JarOutputStream(new BufferedOutputStream(stream,
			bufferSize));
	    } else {
		out = new JarOutputStream(stream);
	    }
	    // first add diffmanifest
	    if (!writeManifest(logger, out, diffFile)) {
		// write old manifest if new one is not included in diff
		writeManifest(logger, out, localFile);
	    }
	    // The diff pass must run first, since it fills the sets that the local pass filters on;
	    // the returned counts of file entries are only logged.
	    int files = copyJarEntries(updateClient, diffFile, out, true);
	    logger.info("Merge Jar:apply delta: " + files);
	    files = copyJarEntries(updateClient, localFile, out, false);
	    logger.info("Merge Jar:copy rest: " + files);
	    // a result that cannot be completed fails the merge before the diff is deleted
	    out.close();
	    // A failure to delete the diff is only logged, because the result is already complete.
	    try {
	    	fileSystem.deleteFileIfExists(diffFile);
	    } catch (ExtIOException e) {
	        LogAndIgnoreException.logTo(e, logger);
	    }
	    logger.info("Merge Jar delete ok");
	} finally {
	    // Clearing in finally empties the sets for any later merge on this instance, even after a
	    // failure.
	    try {
		// remove all entries rapidly
		modifiedFiles.clear();
		modifiedFolders.clear();
		removeDirectory.clear();
		removeFile.clear();
		removeRecursive.clear();
	    } catch (final Throwable e) {
	    }
	    try {
		if (out != null) {
		    out.close();
		    logger.info("close(1)JarOutputStream:" + resultFile);
		}
	    } catch (IOException e) {
	    }
	    // The raw stream is closed separately in case the JarOutputStream was never created.
	    try {
		if (stream != null) {
		    stream.close();
		    logger.info("close(2)FileOutputStream:" + resultFile);
		}
	    } catch (IOException e) {
	    }
	}
    }

    public void setOutputBufferSize(final int outputBufferSize) {
	this.outputBufferSize = outputBufferSize;
    }

    /**
     * Copies the manifest of sourceJar into dest as a deflated entry and returns true, or writes
     * nothing and returns false when sourceJar has none, which lets mergeJarDelta fall back to the
     * local manifest.
     */
    private boolean writeManifest(final LogInterface logger,
	    final JarOutputStream dest, final File sourceJar)
	    throws IOException {
	final ZipFile source = new ZipFile(sourceJar);
	try {
	    final ZipEntry sourceEntry = source
		    .getEntry("META-INF/MANIFEST.MF");
	    if (sourceEntry == null) {
		return false;
	    }
	    // Same identity test as in copyJarEntries: only the diff's manifest is logged and reported
	    // to the callback.
	    if (this.diffFile == sourceJar) {
		logger.info("Update Manifest: " + sourceJar);
		if (callback != null)
		{
		    callback.onUpdatedJarDiff("META-INF/MANIFEST.MF");
		}
	    }
	    final InputStream input = source.getInputStream(sourceEntry);
	    try {
		final ZipEntry destEntry = new ZipEntry(sourceEntry.getName());
		destEntry.setMethod(ZipEntry.DEFLATED);
		destEntry.setTime(sourceEntry.getTime());
		destEntry.setExtra(sourceEntry.getExtra());
		dest.putNextEntry(destEntry);
		int len;
		while ((len = input.read(buffer)) != -1) {
		    if (len > 0) {
			dest.write(buffer, 0, len);
		    }
		}
		dest.closeEntry();
		return true;
	    } finally {
		input.close();
	    }
	} finally {
	    source.close();
	}

    }

}
