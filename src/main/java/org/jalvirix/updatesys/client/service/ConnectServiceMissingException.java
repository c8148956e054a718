/*
 * Subtype of ConnectServiceExecutionException with the same constructor, so callers can catch the
 * missing-service case on its own; wrap returns such an instance unchanged.
 */
package org.jalvirix.updatesys.client.service;

import org.jalvirix.txtresource.LocaleMap;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.setup.ExecuteResultAction;

public class ConnectServiceMissingException extends ConnectServiceExecutionException {

    public ConnectServiceMissingException(UpdateClient updateClient, Throwable e, LocaleMap errorMessage, LocaleMap name, ExecuteResultAction action) {
        super(updateClient, e, errorMessage, name, action);

    }

}
