// Replacement of the unavailable utility library: the base of the event senders, which hand an event to a listener.
package org.jalvirix.utils.event;

public abstract class Eventsender<ListenerType, EventType> {
    protected abstract void fireEvent(ListenerType listener, EventType event);
}
