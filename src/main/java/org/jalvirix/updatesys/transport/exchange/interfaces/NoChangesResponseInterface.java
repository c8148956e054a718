/*
 * Adds no methods of its own and only combines status and revision data under its own type.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

public interface NoChangesResponseInterface extends ServerResponseInterface, RevisionResponseInterface {
}
