/*
 * Pairs a task scheduler, which schedule, runAndWait and shutdown hand straight to, with a list of
 * tracking events guarded by the list's own monitor. add tells the drain listener the new size,
 * takeEvents removes a batch from the head, and requeue puts a failed batch back there. Going to
 * the background becomes a drain request to the same listener.
 */
package events;

import java.util.ArrayList;
import java.util.List;

import app.exceptions.SnapshotAbortedException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import capture.TrackingEvent;
import core.AppStateListener;
import core.LifecycleListener;

/**
 * The agent's work queue and its events. Going to the background asks for a drain; the worker
 * ends once the queue has drained after a stop.
 */
public class EventQueueImpl implements EventQueue, LifecycleListener, AppStateListener {
    public static final Logger LOG = LoggerFactory.getLogger(EventQueueImpl.class);
    /**
     * Anything a queued task throws is logged through this handler instead of reaching the worker
     * thread.
     */
    public final TaskSchedulerImpl scheduler = new TaskSchedulerImpl(error -> LOG.logError('e', "Queued task failed", error));
    public final List<TrackingEvent> events = new ArrayList<>();
    public volatile DrainListener drainListener;

    @Override
    public void schedule(Runnable task, Priority priority, boolean isAsync, long delayMillis) {
        scheduler.schedule(task, priority, isAsync, delayMillis);
    }

    @Override
    public void runAndWait(ScheduledTask task, long timeoutMillis) throws SnapshotAbortedException {
        scheduler.runAndWait(task, timeoutMillis);
    }

    @Override
    public void add(TrackingEvent event) {
        // The size is read inside the lock but the listener is called outside it, so a slow
        // listener never blocks other adders; the count it gets may already be stale.
        int size;
        synchronized (events) {
            events.add(event);
            size = events.size();
        }
        DrainListener listener = drainListener;
        if (listener != null) {
            listener.onEventsQueued(size);
        }
    }

    @Override
    public List<TrackingEvent> takeEvents(int max) {
        synchronized (events) {
            // Copies at most max events from the head, then clears that range of the list; with 7
            // queued and max 5, events 0 to 4 are returned and 2 remain.
            List<TrackingEvent> taken = new ArrayList<>(events.subList(0, Math.min(max, events.size())));
            events.subList(0, taken.size()).clear();
            return taken;
        }
    }

    @Override
    public void requeue(List<TrackingEvent> failed) {
        synchronized (events) {
            // Inserted at index 0 in their own order, so a failed batch goes out again before
            // anything added since.
            events.addAll(0, failed);
        }
    }

    @Override
    public int size() {
        synchronized (events) {
            return events.size();
        }
    }

    @Override
    public void clear() {
        synchronized (events) {
            events.clear();
        }
    }

    @Override
    public void requestDrain() {
        DrainListener listener = drainListener;
        if (listener != null) {
            listener.onDrainRequested();
        }
    }

    @Override
    public void setDrainListener(DrainListener listener) {
        drainListener = listener;
    }

    @Override
    public void onBackground() {
        requestDrain();
    }

    @Override
    public void shutdown() {
        scheduler.shutdownWorker();
    }
}
