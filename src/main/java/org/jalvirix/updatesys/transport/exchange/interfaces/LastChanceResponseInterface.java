/*
 * Response that gives a download URL list with a hash and a size, and keeps a deprecated getter
 * for a single URL.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;

public interface LastChanceResponseInterface extends ServerResponseInterface {
    public DownloadUrlList getUrls();

    @Deprecated
    public String getLastChanceURL();

    public String getHash();

    public long getSize();
}
