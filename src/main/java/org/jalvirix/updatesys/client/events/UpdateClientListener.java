/*
 * Listener type with no methods, used as the listener type by UpdateClientEventSender.
 */
package org.jalvirix.updatesys.client.events;

import java.util.EventListener;

public interface UpdateClientListener extends EventListener {

}
