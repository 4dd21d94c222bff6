/*
 * Registers itself as the queue's drain listener and sends queued events in batches. Whether a
 * batch goes now or is scheduled after the send interval depends on the drain policy. The sending
 * flag keeps at most one batch in flight, and each success sends the next batch. drain sends
 * regardless of policy and calls its callback once the queue is empty or a batch fails.
 */
package transport;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import app.errors.SchedulingException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.scheduling.TaskScheduler;
import capture.TrackingEvent;
import config.Config;
import config.ConfigurableProcessor;
import config.FeatureFlags;
import events.EventQueue;
import store.SessionStore;

/**
 * Sends the queued events in batches, one batch at a time, as the drain policy allows; a drain
 * sends all that is left and then reports the queue depleted.
 */
public class QueueDrainer implements EventQueue.DrainListener, ConfigurableProcessor {
    public static final Logger LOG = LoggerFactory.getLogger(QueueDrainer.class);
    public final EventQueue eventQueue;
    public final SessionStore sessionStore;
    public final RequestDispatcher requestDispatcher;
    public final EventDispatcher eventDispatcher;
    public final FeatureFlags featureFlags;
    public final DrainPolicy policy;
    /**
     * Guards against a second send while a batch is in flight, because onBatchDone starts the next
     * batch.
     */
    public boolean sending;
    /**
     * Keeps to at most one delayed drain request at a time.
     */
    public boolean sendScheduled;
    public long lastSent = System.currentTimeMillis();
    public Callback drainCallback;

    public QueueDrainer(EventQueue eventQueue, SessionStore sessionStore, RequestDispatcher requestDispatcher,
            EventDispatcher eventDispatcher, FeatureFlags featureFlags, DrainPolicy policy) {
        this.eventQueue = eventQueue;
        this.sessionStore = sessionStore;
        this.requestDispatcher = requestDispatcher;
        this.eventDispatcher = eventDispatcher;
        this.featureFlags = featureFlags;
        this.policy = policy;
        // Registering here means the queue calls onEventsQueued and onDrainRequested from
        // construction on.
        eventQueue.setDrainListener(this);
    }

    public interface Callback {
        void onQueueDepleted();
    }

    /**
     * A batch not full yet is sent once the send interval has passed.
     */
    @Override
    public synchronized void onEventsQueued(int queued) {
        // With a batch size of 50 and an interval of 10000, 20 events queued 3000 ms after the
        // last send do not go now; instead a drain is scheduled 10000 ms out.
        if (policy.shouldSend(queued, System.currentTimeMillis() - lastSent)) {
            send();
        } else if (!sendScheduled) {
            sendScheduled = true;
            try {
                eventQueue.schedule(this::onDrainRequested, TaskScheduler.Priority.Event, true, policy.getSendIntervalMillis());
            } catch (SchedulingException e) {
                // Clearing the flag lets the next queued event try scheduling again.
                sendScheduled = false;
            }
        }
    }

    @Override
    public synchronized void onDrainRequested() {
        sendScheduled = false;
        // Without a network, the request lapses; the next queued event schedules another.
        if (policy.canSend()) {
            send();
        }
    }

    public synchronized void drain(Callback callback) {
        drainCallback = callback;
        // Bypasses shouldSend, so the drain starts even with a partial batch or no network.
        send();
    }

    public synchronized void reset() {
        eventQueue.clear();
        lastSent = System.currentTimeMillis();
    }

    synchronized void send() {
        if (sending) {
            return;
        }
        // An empty batch means the queue is drained, so a pending drain callback fires at once.
        List<TrackingEvent> batch = eventQueue.takeEvents(policy.getBatchSize());
        if (batch.isEmpty()) {
            depleted();
            return;
        }
        sending = true;
        // Marks when a batch started, which is the base for the send interval in onEventsQueued.
        lastSent = System.currentTimeMillis();
        try {
            requestDispatcher.sendEvents(batch, eventDispatcher.callbackFor(batch, this::onBatchDone));
        } catch (RejectedExecutionException e) {
            LOG.log('w', "Service is busy, %d events wait", batch.size());
            eventQueue.requeue(batch);
            sending = false;
        }
    }

    /**
     * After a failure the rest waits for the next drain; a drain at stop ends there.
     */
    synchronized void onBatchDone(Boolean sent) {
        sending = false;
        // A failed batch stops the chain; with a drain pending, the callback still fires so the
        // caller is not left waiting.
        if (sent && eventQueue.size() > 0) {
            send();
        } else if (drainCallback != null) {
            depleted();
        }
    }

    synchronized void depleted() {
        // Cleared before the call, so the callback fires once and may start a new drain.
        Callback callback = drainCallback;
        drainCallback = null;
        if (callback != null) {
            callback.onQueueDepleted();
        }
    }

    /**
     * An unmonitored session sends nothing.
     */
    @Override
    public synchronized void configure(Config config) {
        // When monitorSession is missing or false, queued events are dropped.
        if (!config.getBoolean("monitorSession", Boolean.FALSE)) {
            eventQueue.clear();
        }
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }
}
