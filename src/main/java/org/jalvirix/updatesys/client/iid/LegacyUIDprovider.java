/*
 * UIDProvider under another name; it adds no behaviour and passes the client straight to the
 * superclass constructor.
 */
package org.jalvirix.updatesys.client.iid;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.ExtIOException;

public class LegacyUIDprovider extends UIDProvider implements UIDProviderInterface {

    public LegacyUIDprovider(UpdateClient client) throws ExtIOException {
        super(client);

    }

}
