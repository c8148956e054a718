/*
 * Response type that gives disk space changes as a map from string keys to DiskSpaceChanges
 * values.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import java.util.Map;

import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;

public interface DiskSpaceChangesInterface extends ServerResponseInterface {
    public Map<String, DiskSpaceChanges> getDiskSpaceChanges();
}
