/*
 * A SimpleEvent that carries a caller, a Type and any number of parameters; Type declares no
 * constants.
 */
package org.jalvirix.updatesys.client.events;

import org.jalvirix.utils.event.SimpleEvent;

public class UpdateClientEvent extends SimpleEvent<Object, Object, UpdateClientEvent.Type> {

    public static enum Type {

    }

    public UpdateClientEvent(final Object caller, final Type type, final Object... parameters) {
        super(caller, type, parameters);
    }

}
