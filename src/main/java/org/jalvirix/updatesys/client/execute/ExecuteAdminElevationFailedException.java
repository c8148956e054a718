/*
 * An InstallException raised when running an Exec with administrator elevation fails. The failed
 * Exec is kept in a public final field, and no message text is passed to the superclass.
 */
package org.jalvirix.updatesys.client.execute;

import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.Exec;

public class ExecuteAdminElevationFailedException extends InstallException {
    private static final long serialVersionUID = 1L;
    public final Exec         execute;

    public ExecuteAdminElevationFailedException(final UpdateClient updateClient, final Exec execute) {
        super(updateClient, (String) null);
        this.execute = execute;
    }

}
