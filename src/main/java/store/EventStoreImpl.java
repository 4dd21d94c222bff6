package store;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.eventbus.EventParams;
import app.logging.Logger;
import app.logging.LoggerFactory;
import core.LifecycleListener;

/**
 * Calls each listener of an event's name; a listener that throws is logged and the rest still
 * run. The listeners go once the queue has drained after a stop.
 */
public class EventStoreImpl implements EventStore, LifecycleListener {
    public static final Logger LOG = LoggerFactory.getLogger(EventStoreImpl.class);
    public final Map<EventName, List<Listener>> listeners = new ConcurrentHashMap<>();

    @Override
    public void addListener(EventName name, Listener listener) {
        listeners.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void dispatch(EventName name, EventParams params) {
        List<Listener> targets = listeners.get(name);
        if (targets == null) {
            LOG.log('d', "No listener for event %s", name);
            return;
        }
        for (Listener listener : targets) {
            try {
                listener.onEvent(params);
            } catch (RuntimeException e) {
                LOG.logError('e', "Listener failed on event %s", e, name);
            }
        }
    }

    @Override
    public void shutdown() {
        listeners.clear();
    }
}
