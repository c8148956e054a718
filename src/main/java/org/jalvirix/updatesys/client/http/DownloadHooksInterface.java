/*
 * Callbacks a download goes through for file access: events before and after pre-hashing a file,
 * deleting an existing target, and opening input or output streams, the output stream optionally
 * opened for random writes.
 */
package org.jalvirix.updatesys.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hooks that abstract the file IO done while downloading and prehashing.
 */
public interface DownloadHooksInterface {
    public void onAfterPreHashing(long finalSpeedLimit, File file, Throwable throwable);

    public void onBeforePreHashing(File file);

    public boolean deleteFileIfExists(File file) throws IOException;

    public FileInputStream openInputStream(File file) throws IOException, InterruptedException;

    public FileOutputStream openOutputStream(File file, boolean randomWrite) throws IOException, InterruptedException;
}
