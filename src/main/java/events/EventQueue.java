package events;

import java.util.List;

import app.scheduling.TaskScheduler;
import capture.TrackingEvent;

/**
 * The agent's work queue: one worker thread that runs the pipeline's tasks, and the processed
 * events waiting to be sent.
 */
public interface EventQueue extends TaskScheduler {
    void add(TrackingEvent event);

    List<TrackingEvent> takeEvents(int max);

    /**
     * Puts events that could not be sent back at the head, without asking for a drain.
     */
    void requeue(List<TrackingEvent> events);

    int size();

    void clear();

    /**
     * Asks the drain listener to send what is queued now.
     */
    void requestDrain();

    void setDrainListener(DrainListener listener);

    interface DrainListener {
        void onEventsQueued(int queued);

        void onDrainRequested();
    }
}
