/*
 * Receives each folder and file entry as FileList.walk reads a list.
 */
package org.jalvirix.updatesys.client;

public interface FileListWalker {
    void folderStep(String path);

    void fileStep(String exHash, String relPath, long exTimestamp, double progress);
}
