/*
 * Keeps one FIFO deque of timed events for each trigger event type that an enabled frustration
 * detector needs. The constructor reads each detector's trigger type from DetectorRegistry and
 * creates a queue for it. addEvent appends to that type's queue, then clears the queues that
 * triggerMap lists for the type. For example, an Activity, Fragment, StartScreenName or Dialog
 * event empties the Touch queue. Types that no enabled detector uses get no queue, so events of
 * those types are not stored and getQueue returns null for them.
 */
package app.capture;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.tracking.events.EventContext;
import app.tracking.events.SequenceEvent.FrustrationType;
import app.tracking.events.TrackedEvent.EventType;

import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A class that provides dedicated queues for each EventType necessary.
 *
 */
public class EventTriggerQueues {

    public static final Logger LOG = LoggerFactory.getLogger(DetectorRegistry.class);

    /**
     * Holds keys only for trigger types of enabled detectors; detectors that share a trigger type
     * also share one deque.
     */
    public final Map<EventType, Deque<EventTiming.TimedEvent>> queues = new HashMap<>();

    public static final Map<EventType, List<EventType>> triggerMap = buildTriggerMap();

    /**
     * Instantiates a new Event trigger queues.
     *
     * @param frustrationSettings the frustration settings
     */
    public EventTriggerQueues(Map<FrustrationType, FrustrationDetector.DetectorSettings> frustrationSettings) {
        Map<FrustrationType, EventType> detectorTriggers = DetectorRegistry.getTriggerMethods();

        for (FrustrationType frustrationType : FrustrationType.values()) {
            FrustrationDetector.DetectorSettings detectorSettings = frustrationSettings.get(frustrationType);
            // A detector with no settings entry, or one that is disabled, gets no queue.
            if (detectorSettings == null || !detectorSettings.isEnabled()) {
                continue;
            }
            EventType triggerType = detectorTriggers.get(frustrationType);
            if (triggerType == null) {
                // An enabled detector with no registered trigger type makes construction fail.
                throw new NullPointerException(String.format("No trigger method for type %s", frustrationType));
            }
            // This check keeps a second detector on the same trigger from replacing a queue that
            // already exists.
            if (!queues.containsKey(triggerType)) {
                queues.put(triggerType, new LinkedList<EventTiming.TimedEvent>());
            }
        }
    }

    public static Map<EventType, List<EventType>> buildTriggerMap() {
        Map<EventType, List<EventType>> eventTypeListMap = new HashMap<>();
        // Each of these four screen-change types clears only the Touch queue; any other type
        // clears nothing.
        eventTypeListMap.put(EventType.Activity, Collections.<EventType>singletonList(EventType.Touch));
        eventTypeListMap.put(EventType.Fragment, Collections.<EventType>singletonList(EventType.Touch));
        eventTypeListMap.put(EventType.StartScreenName, Collections.<EventType>singletonList(EventType.Touch));
        eventTypeListMap.put(EventType.Dialog, Collections.<EventType>singletonList(EventType.Touch));
        return  eventTypeListMap;
    }

    /**
     * Gets queue.
     *
     * @param type the type
     * @return the queue
     */
    public Deque<EventTiming.TimedEvent> getQueue(EventType type) {
        // Returns null, not an empty deque, for a type with no queue, so callers must check for
        // it.
        return queues.containsKey(type) ? queues.get(type) : null;
    }

    /**
     * Add event.
     *
     * @param context the event context with the event
     * @param type    the trigger type
     */
    public void addEvent(EventContext context, EventType type) {
        Deque<EventTiming.TimedEvent> queue = getQueue(type);
        if (queue != null) {
            EventTiming.TimedEvent timedEvent = new EventTiming.TimedEvent(context);
            // The event is stored before any clearing runs; no type in triggerMap lists itself, so
            // a new event is never cleared by its own add.
            queue.add(timedEvent);
            LOG.log('d', "event added %s for trigger %s", timedEvent, type);
        }

        List<EventType> eventTypes = triggerMap.get(type);
        if (eventTypes == null) {
            return;
        }

        // Clearing runs even when the added type has no queue of its own. For example, an Activity
        // event with no Activity queue still empties the Touch queue.
        for (EventType eventType : eventTypes) {
            if(getQueue(eventType) != null) {
                getQueue(eventType).clear();
            }
        }
    }
}
