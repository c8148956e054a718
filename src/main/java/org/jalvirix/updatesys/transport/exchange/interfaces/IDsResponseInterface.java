/*
 * Status and revision response that adds a list of string ids.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import java.util.List;

public interface IDsResponseInterface extends ServerResponseInterface, RevisionResponseInterface {
    public List<String> getIds();
}
