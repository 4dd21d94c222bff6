package store;

import app.eventbus.EventRegistry;
import app.eventbus.ListenerFactory;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.scheduling.TaskScheduler;
import events.EventQueue;

/**
 * Wraps the listeners of errors: the listener runs on the failing thread, a failure of its own is
 * only logged, and the queue is sent at once.
 */
public class QueueAdapter implements ListenerFactory {
    public static final Logger LOG = LoggerFactory.getLogger(QueueAdapter.class);
    public final TaskScheduler uiScheduler;
    public final EventQueue eventQueue;

    public QueueAdapter(TaskScheduler uiScheduler, EventQueue eventQueue) {
        this.uiScheduler = uiScheduler;
        this.eventQueue = eventQueue;
    }

    @Override
    public EventRegistry.Listener wrap(EventRegistry.Listener listener) {
        return params -> {
            try {
                listener.onEvent(params);
            } catch (Throwable error) {
                LOG.logError('e', "Failed handling error event", error);
            }
            eventQueue.requestDrain();
        };
    }
}
