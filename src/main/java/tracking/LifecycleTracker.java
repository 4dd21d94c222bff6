/*
 * Turns each background notification into a Background event with no values, dispatched to the
 * store given at construction.
 */
package tracking;

import java.util.HashMap;

import app.eventbus.EventRegistry;
import core.AppStateListener;
import core.LifecycleListener;
import sender.EventSenderFactory;
import store.EventStore;

/**
 * The app going to the background becomes a Background event.
 */
public class LifecycleTracker implements AppStateListener, LifecycleListener {
    public final EventStore eventStore;

    public LifecycleTracker(EventStore eventStore) {
        this.eventStore = eventStore;
    }

    @Override
    public void onBackground() {
        // Dispatches synchronously on whatever thread reports the background change.
        eventStore.dispatch(EventRegistry.EventName.Background, EventSenderFactory.getInstance()
                .create(EventRegistry.EventName.Background, new HashMap<>()));
    }
}
