/*
 * Combines the status, disk space, change log, revision and update-flag views. It adds size,
 * content size, hash, download id, URL list and an encryption flag.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;

public interface PackageResponseInterface extends ServerResponseInterface, DiskSpaceChangesInterface, ChangeLogResponseInterface, RevisionResponseInterface, UpdateFlagsResponseInterface {
    public long getContentSize();

    public String getHash();

    public long getSize();

    public long getDownloadID();

    public DownloadUrlList getUrls();

    public boolean isEncrypted();
}
