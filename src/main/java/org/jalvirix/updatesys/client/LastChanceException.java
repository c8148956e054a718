/*
 * Checked exception that carries a package, that package's LastChanceResponseInterface, and the
 * UpdateClient it came from.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.exchange.interfaces.LastChanceResponseInterface;

public class LastChanceException extends java.lang.Exception {

    private final LastChanceResponseInterface lastChance;
    private final Pkg                         pkg;
    private final UpdateClient                updateClient;

    public UpdateClient getUpdateClient() {
        return updateClient;
    }

    public LastChanceException(UpdateClient updateClient, Pkg pkg) {
        this.updateClient = updateClient;
        this.pkg = pkg;
        // The interface is looked up from the package once, at construction, so pkg must not be
        // null.
        this.lastChance = pkg.getInterface(LastChanceResponseInterface.class);
    }

    public LastChanceResponseInterface getLastChance() {
        return lastChance;
    }

    public Pkg getPkg() {
        return pkg;
    }

}
