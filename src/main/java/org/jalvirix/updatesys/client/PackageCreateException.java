/*
 * Exception that carries the client and the package whose error response caused it.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

public class PackageCreateException extends Exception {

    protected final Pkg          pkg;

    protected final UpdateClient updateClient;

    public UpdateClient getUpdateClient() {
        return this.updateClient;
    }

    public Pkg getPkg() {
        return this.pkg;
    }

    public PackageCreateException(UpdateClient updateClient, Pkg pkg) {
        // The message is the error code, so pkg and its error response must not be null here.
        super(pkg.getErrorResponse().getErrorCode().toString());
        this.updateClient = updateClient;
        this.pkg = pkg;
    }

}
