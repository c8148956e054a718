/*
 * An InstallException for an Exec that ran out of time. The Exec is exposed as a public final
 * field, and the message passed to the superclass is null.
 */
package org.jalvirix.updatesys.client.execute;

import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.Exec;

public class ExecuteTimedOutException extends InstallException {
    public final Exec execute;

    public ExecuteTimedOutException(final UpdateClient updateClient, final Exec execute) {
        super(updateClient, (String) null);
        this.execute = execute;
    }

}
