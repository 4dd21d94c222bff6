package app.capture;

import java.util.Deque;

import app.tracking.events.TrackedEvent.EventType;

/**
 * Gives detectors the queue of the recent events of a trigger type.
 */
public interface EventSourceProvider {

    Deque<EventTiming.TimedEvent> getEventSource(EventType type);
}
