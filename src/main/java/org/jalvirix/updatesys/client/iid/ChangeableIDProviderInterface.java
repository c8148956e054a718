/*
 * Extends IDProvider with a pending new ID that can be proposed alongside the accepted one.
 */
package org.jalvirix.updatesys.client.iid;

import org.jalvirix.utils.ExtIOException;

public interface ChangeableIDProviderInterface extends IDProvider {

    public String getNewID() throws InterruptedException, ExtIOException;

    boolean updateID(String newID) throws InterruptedException, ExtIOException;

}
