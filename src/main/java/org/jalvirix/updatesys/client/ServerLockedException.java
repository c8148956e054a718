/*
 * Exception that carries the client and the package it relates to.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

public class ServerLockedException extends Exception {

    protected final Pkg          pkg;

    protected final UpdateClient updateClient;

    public UpdateClient getUpdateClient() {
        return this.updateClient;
    }

    public Pkg getPkg() {
        return this.pkg;
    }

    public ServerLockedException(UpdateClient updateClient, Pkg pkg) {
        // No message is passed to the superclass, so getMessage returns null.
        this.updateClient = updateClient;
        this.pkg = pkg;
    }

}
