/*
 * Turns each screen close into a PageUnload event named after the screen, with the time since the
 * previous close as its duration.
 */
package tracking;

import java.util.HashMap;
import java.util.Map;

import app.eventbus.EventRegistry;
import app.screens.PageUnloadMetrics;
import core.LifecycleListener;
import core.ViewConstants;
import sender.EventSenderFactory;
import store.EventStore;

/**
 * Each closed screen becomes a PageUnload event with the screen's name and how long it was open.
 */
public class SessionWriter implements ViewConstants, LifecycleListener {
    public final EventStore eventStore;
    /**
     * Starts at construction, so the first close measures from then: created at 1000 and closed at
     * 4000 gives 3000.
     */
    public long lastClose = System.currentTimeMillis();

    public SessionWriter(EventStore eventStore) {
        this.eventStore = eventStore;
    }

    @Override
    public void onScreenClosed(String screenName) {
        long now = System.currentTimeMillis();
        Map<String, Object> values = new HashMap<>();
        // Reading and moving lastClose under the lock keeps concurrent closes from measuring
        // against the same start; the dispatch itself runs outside the lock.
        synchronized (this) {
            values.put("source", screenName);
            values.put("PageUnloadMetrics", new PageUnloadMetrics(now - lastClose));
            lastClose = now;
        }
        eventStore.dispatch(EventRegistry.EventName.PageUnload,
                EventSenderFactory.getInstance().create(EventRegistry.EventName.PageUnload, values));
    }
}
