/*
 * Delivers update client events to listeners by switching on the event type. Every type falls to
 * the default branch, which prints the event to standard output.
 */
package org.jalvirix.updatesys.client.events;

import org.jalvirix.utils.event.Eventsender;

public class UpdateClientEventSender extends Eventsender<UpdateClientListener, UpdateClientEvent> {

    @Override
    protected void fireEvent(final UpdateClientListener listener, final UpdateClientEvent event) {
        switch (event.getType()) {
        default:
            System.out.println("Unhandled Event: " + event);
        }

    }
}
