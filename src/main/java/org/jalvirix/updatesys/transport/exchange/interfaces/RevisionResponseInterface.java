/*
 * Status response that adds a revision name and an int destination revision, plus a TYPE token for
 * storage code.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.storage.TypeRef;

public interface RevisionResponseInterface extends ServerResponseInterface {
    public static TypeRef<RevisionResponseInterface> TYPE = new TypeRef<RevisionResponseInterface>(RevisionResponseInterface.class) {
                                                          };

    public String getRevisionName();

    public int getDestRevision();
}
