// Replacement of the unavailable utility library: listener registry that hands events to its listeners.
package org.jalvirix.utils.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Eventsender<ListenerType, EventType> {
    private final List<ListenerType> listeners = new CopyOnWriteArrayList<ListenerType>();

    public void addListener(final ListenerType listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(final ListenerType listener) {
        listeners.remove(listener);
    }

    /** Hands event to every listener, in the order they were added. */
    public void fireEvent(final EventType event) {
        for (final ListenerType listener : listeners) {
            fireEvent(listener, event);
        }
    }

    protected abstract void fireEvent(ListenerType listener, EventType event);
}
