/*
 * Response type that exposes a change log's text, content size, size, hash and download URLs. The
 * text is its only writable property.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;

public interface ChangeLogResponseInterface extends ServerResponseInterface {
    public String getChangeLogText();

    public void setChangeLogText(String text);

    public long getChangeLogContentSize();

    public String getChangeLogHash();

    public long getChangeLogSize();

    public DownloadUrlList getChangeLogUrls();
}
