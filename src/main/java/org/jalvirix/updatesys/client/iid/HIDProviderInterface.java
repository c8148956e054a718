/*
 * Changeable ID provider that adds an update taking an originID with the id, a getStaticHID
 * accessor and an isSupported check.
 */
package org.jalvirix.updatesys.client.iid;

import org.jalvirix.utils.ExtIOException;

public interface HIDProviderInterface extends ChangeableIDProviderInterface {

    public void updateID(final String originID, final String id) throws InterruptedException, ExtIOException;

    public String getStaticHID();

    public boolean isSupported();



}
