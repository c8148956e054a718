/*
 * Read and write access to the target revision number of a tracked item.
 */
package org.jalvirix.updatesys.transport.exchange.track;

public interface DestRevisionInterface {
    public void setDestRevision(int destRevision);

    public int getDestRevision();
}
