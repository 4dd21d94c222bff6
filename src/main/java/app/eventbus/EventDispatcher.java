package app.eventbus;

import app.tracking.events.EventContext;

/**
 * Takes the events that the tracker builds: dispatch hands an event on as it is, onProcessed
 * after the processors have run on it.
 */
public interface EventDispatcher {

    void dispatch(EventContext event);

    void onProcessed(EventContext event);
}
