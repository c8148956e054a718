/*
 * Adds no methods of its own and only joins status and revision data under its own type.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

public interface Up2DateResponseInterface extends ServerResponseInterface, RevisionResponseInterface {
}
