/*
 * Revision response that adds a map from string keys to revision names.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import java.util.Map;

import org.jalvirix.storage.TypeRef;

public interface ExportRevisionResponseInterface extends RevisionResponseInterface {
    /**
     * The anonymous TypeRef subclass gives storage code a type token for this interface.
     */
    public static TypeRef<ExportRevisionResponseInterface> TYPE = new TypeRef<ExportRevisionResponseInterface>(ExportRevisionResponseInterface.class) {
                                                                };

    public Map<String, String> getRevisionNames();
}
