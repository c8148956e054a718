/*
 * Exception for a failed connect service step, carrying the client, cause, localized error
 * message, module name and result action that InstallException holds. The static wrap sends any
 * Throwable through one path: an instance of this type is reused with only its empty fields filled
 * in, and anything else becomes the cause of a new instance.
 */
package org.jalvirix.updatesys.client.service;

import org.jalvirix.txtresource.LocaleMap;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.setup.ExecuteResultAction;

public class ConnectServiceExecutionException extends InstallException {
    private static final long serialVersionUID = 1L;

    public ConnectServiceExecutionException(UpdateClient updateClient, Throwable e, LocaleMap errorMessage, LocaleMap name, ExecuteResultAction action) {
        super(updateClient, e, errorMessage, name, action);

    }

    /**
     * Details already on an existing instance are kept and only null ones are filled, so a
     * non-null errorMessage is ignored if ret already has a message. When e is already this type,
     * updateClient is unused and the same object is returned, so a subclass such as
     * ConnectServiceMissingException keeps its type.
     */
    public static ConnectServiceExecutionException wrap(UpdateClient updateClient, Throwable e, LocaleMap errorMessage, LocaleMap name, ExecuteResultAction action) {
        if (e instanceof ConnectServiceExecutionException) {
            final ConnectServiceExecutionException ret = (ConnectServiceExecutionException) e;
            if (errorMessage != null && ret.getErrorMessage() == null) {
                ret.setErrorMessage(errorMessage);
            }
            if (name != null && ret.getModuleName() == null) {
                ret.setModuleName(name);
            }
            if (action != null && ret.getAction() == null) {
                ret.setAction(action);
            }
            return ret;
        } else {
            return new ConnectServiceExecutionException(updateClient, e, errorMessage, name, action);
        }

    }
}
