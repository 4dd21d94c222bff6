package core;

import java.util.HashMap;

import app.eventbus.EventRegistry;
import sender.EventSenderFactory;
import store.EventStore;

/**
 * Asks for a capture of the device's state: a Stats event.
 */
public class FrameBuffer {
    public final EventStore eventStore;

    public FrameBuffer(EventStore eventStore) {
        this.eventStore = eventStore;
    }

    public void capture() {
        eventStore.dispatch(EventRegistry.EventName.Stats, EventSenderFactory.getInstance()
                .create(EventRegistry.EventName.Stats, new HashMap<>()));
    }
}
