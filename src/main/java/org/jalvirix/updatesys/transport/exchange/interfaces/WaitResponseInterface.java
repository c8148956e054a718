/*
 * Has the same parents as PackageResponseInterface but adds a long check interval and a long eta
 * in place of the package data.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

public interface WaitResponseInterface extends ServerResponseInterface, DiskSpaceChangesInterface, ChangeLogResponseInterface, RevisionResponseInterface, UpdateFlagsResponseInterface {
    public long getCheckInterval();

    public long getEta();

}
