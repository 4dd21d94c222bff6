package app.processing;

import app.tracking.events.EventContext;
import app.tracking.events.TrackedEvent.EventType;

/**
 * Processes one event.
 */
public interface EventHandler {

    /**
     * @throws app.errors.AbortException when a processor discards the event
     */
    void handle(EventType type, EventContext context);
}
