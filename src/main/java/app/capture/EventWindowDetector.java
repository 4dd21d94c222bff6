package app.capture;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import app.tracking.events.EventContext;

/**
 * Detects a number of events within a time window: an event is accepted when the queued events
 * of the last timeWindow milliseconds reach the threshold and checkAccepted agrees. An accepted
 * sequence is consumed, so the next one starts afresh.
 */
public abstract class EventWindowDetector implements DetectorRegistry.Detector {

    public final Deque<EventTiming.TimedEvent> source;
    public final int eventThreshold;
    public final int timeWindow;
    public final Deque<PendingEvent> events = new ArrayDeque<>();

    public EventWindowDetector(Deque<EventTiming.TimedEvent> source, int eventThreshold, int timeWindow) {
        this.source = source;
        this.eventThreshold = eventThreshold;
        this.timeWindow = timeWindow;
    }

    @Override
    public boolean accept(EventContext event) {
        events.clear();
        for (EventTiming.TimedEvent timed : source) {
            events.add(new PendingEvent(timed));
        }
        removeInvalidEvents();
        if (events.size() >= eventThreshold && checkAccepted()) {
            source.clear();
            return true;
        }
        return false;
    }

    /**
     * Drops the events older than the window, counted back from the newest one.
     */
    public void removeInvalidEvents() {
        if (events.isEmpty()) {
            return;
        }
        long newest = events.getLast().getTimestamp();
        for (Iterator<PendingEvent> i = events.iterator(); i.hasNext(); ) {
            if (newest - i.next().getTimestamp() > timeWindow) {
                i.remove();
            }
        }
    }

    public abstract boolean checkAccepted();

    public Deque<PendingEvent> getEvents() {
        return events;
    }

    public int getEventThreshold() {
        return eventThreshold;
    }

    public int getTimeWindow() {
        return timeWindow;
    }

    @Override
    public String toString() {
        return "{threshold=" + eventThreshold + ", timeWindow=" + timeWindow + '}';
    }

    /**
     * A queued event as one detection sees it; its bounds are its own copy.
     */
    public static class PendingEvent {
        public final EventTiming.TimedEvent event;
        public final Rect bounds;

        public PendingEvent(EventTiming.TimedEvent event) {
            this.event = event;
            this.bounds = new Rect(event.bounds);
        }

        public long getTimestamp() {
            return event.timestamp;
        }

        public View getView() {
            return event.view;
        }

        public Rect getBounds() {
            return bounds;
        }
    }
}
