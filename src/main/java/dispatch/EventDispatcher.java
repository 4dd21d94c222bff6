package dispatch;

import app.eventbus.EventParams;
import app.eventbus.EventRegistry;

/**
 * The sending side of the event registry: an event dispatched here reaches the registry's
 * listeners for its name.
 */
public interface EventDispatcher {

    void dispatch(EventRegistry.EventName name, EventParams params);
}
