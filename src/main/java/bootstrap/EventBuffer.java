package bootstrap;

import java.util.HashMap;
import java.util.Map;

import app.core.CrashHandler;
import app.eventbus.EventRegistry;
import sender.EventSenderFactory;
import store.EventStore;

/**
 * Turns an error that nothing handled into a fatal Error event; it is the crash handler that
 * AgentBootstrap's uncaught-exception handler reaches.
 */
public class EventBuffer implements CrashHandler {
    public final EventStore eventStore;

    public EventBuffer(EventStore eventStore) {
        this.eventStore = eventStore;
        AgentBootstrap.crashHandler = this;
    }

    @Override
    public void handle(Throwable error) {
        Map<String, Object> values = new HashMap<>();
        values.put("exception", error);
        values.put("currentThread", Thread.currentThread());
        values.put("runningThreads", Thread.getAllStackTraces());
        values.put("crashDuration", 0L);
        values.put("isFatalException", Boolean.TRUE);
        eventStore.dispatch(EventRegistry.EventName.Error,
                EventSenderFactory.getInstance().create(EventRegistry.EventName.Error, values));
    }
}
