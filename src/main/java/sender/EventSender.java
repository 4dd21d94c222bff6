/*
 * Copies the caller's values, sets the current session id under sessionId (replacing any value
 * already there), wraps them through the factory and dispatches them to the store's listeners for
 * that name.
 */
package sender;

import java.util.HashMap;
import java.util.Map;

import app.eventbus.EventRegistry;
import identity.SessionIdHolder;
import store.EventStore;

/**
 * Sends app events of the current session to the event store.
 */
public class EventSender {
    public final EventSenderFactory factory;
    public final EventStore eventStore;
    public final SessionIdHolder sessionIdHolder;

    public EventSender(EventSenderFactory factory, EventStore eventStore, SessionIdHolder sessionIdHolder) {
        this.factory = factory;
        this.eventStore = eventStore;
        this.sessionIdHolder = sessionIdHolder;
    }

    public void send(EventRegistry.EventName name, Map<String, Object> values) {
        // The copy leaves the caller's map unchanged.
        Map<String, Object> withSession = new HashMap<>(values);
        withSession.put("sessionId", sessionIdHolder.getSessionId());
        eventStore.dispatch(name, factory.create(name, withSession));
    }
}
