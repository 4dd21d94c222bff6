package sender;

import java.util.Map;

import app.eventbus.EventParams;
import app.eventbus.EventRegistry;

/**
 * Makes the parameters of the agent's app events; a view goes under "view" or "targetView", as
 * the event's listener reads it.
 */
public final class EventSenderFactory {
    static final EventSenderFactory INSTANCE = new EventSenderFactory();

    public static EventSenderFactory getInstance() {
        return INSTANCE;
    }

    public EventParams create(EventRegistry.EventName name, Map<String, Object> values) {
        return new EventParams(name.name(), values);
    }
}
