/*
 * Registers itself as the logger factory's collector on each update and unregisters on stop, but
 * only if it is still the one registered. Each collected error is built under the instance lock
 * and dispatched outside it, so the store's listeners never run while holding that lock.
 */
package store;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import app.eventbus.EventRegistry;
import app.logging.LoggerFactory;
import app.windowing.ViewLookup;
import config.Config;
import config.ConfigurableProcessor;
import core.LifecycleListener;
import sender.EventSenderFactory;

/**
 * While the configuration's "remoteLogging" is on, each error the SDK logs becomes a Debug event
 * with a running id and the messages before it.
 */
public class LogCollector implements LifecycleListener, ConfigurableProcessor {
    public static final int PREVIOUS = 5;
    public final EventStore eventStore;
    public final Deque<String> previous = new ArrayDeque<>();
    public volatile boolean enabled;
    public int nextId;

    public LogCollector(EventStore eventStore) {
        this.eventStore = eventStore;
    }

    @Override
    public void onUpdate(ViewLookup services) {
        LoggerFactory.collector = this;
    }

    @Override
    public void onAgentStopped() {
        if (LoggerFactory.collector == this) {
            LoggerFactory.collector = null;
        }
    }

    public void collect(String message, Throwable error) {
        // While disabled, neither the id nor the message history moves.
        if (!enabled) {
            return;
        }
        Map<String, Object> values = new HashMap<>();
        synchronized (this) {
            values.put("message", message);
            values.put("errorMessage", error != null ? String.valueOf(error) : null);
            values.put("timestamp", System.currentTimeMillis());
            // Ids count up from 0 until reset; prev holds at most the five messages collected
            // before this one, oldest first.
            values.put("id", nextId++);
            values.put("prev", new ArrayList<>(previous));
            // After six messages, the sixth carries messages one to five, then the first is
            // dropped, leaving two to six for the next.
            previous.addLast(message);
            if (previous.size() > PREVIOUS) {
                previous.removeFirst();
            }
        }
        eventStore.dispatch(EventRegistry.EventName.Debug,
                EventSenderFactory.getInstance().create(EventRegistry.EventName.Debug, values));
    }

    public synchronized void reset() {
        nextId = 0;
        previous.clear();
    }

    @Override
    public void configure(Config config) {
        enabled = config.getBoolean("remoteLogging", Boolean.FALSE);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }
}
