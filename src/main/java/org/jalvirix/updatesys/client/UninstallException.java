/*
 * Uninstall failure type that reuses InstallException's constructors.
 */
package org.jalvirix.updatesys.client;

public class UninstallException extends InstallException {

    public UninstallException(UpdateClient updateClient, String string) {
        super(updateClient, string);
    }

    public UninstallException(UpdateClient updateClient, Throwable e) {
        super(updateClient, e);
    }

    public static UninstallException wrap(UpdateClient updateClient, Exception e) {
        // An existing UninstallException is returned as is, so repeated wrapping never nests it.
        if (e instanceof UninstallException) {
            return (UninstallException) e;
        }
        return new UninstallException(updateClient, e);
    }

}
