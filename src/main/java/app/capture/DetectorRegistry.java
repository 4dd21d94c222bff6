package app.capture;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import app.tracking.events.EventContext;
import app.tracking.events.SequenceEvent.FrustrationType;
import app.tracking.events.TrackedEvent.EventType;

/**
 * The frustration detectors' kinds and the event type that triggers each: taps for rage and
 * dead clicks and zooms, orientation changes for tilts. A kind without a trigger has no detector.
 */
public final class DetectorRegistry {

    public static final Map<FrustrationType, EventType> TRIGGERS;

    static {
        Map<FrustrationType, EventType> triggers = new EnumMap<>(FrustrationType.class);
        triggers.put(FrustrationType.RAGE_CLICK, EventType.Touch);
        triggers.put(FrustrationType.DEAD_CLICK, EventType.Touch);
        triggers.put(FrustrationType.ZOOM, EventType.Touch);
        triggers.put(FrustrationType.TOO_MANY_TILTS, EventType.Tilt);
        TRIGGERS = Collections.unmodifiableMap(triggers);
    }

    private DetectorRegistry() {
    }

    public static Map<FrustrationType, EventType> getTriggerMethods() {
        return TRIGGERS;
    }

    /**
     * Looks at each event of its trigger type.
     */
    public interface Detector {

        /**
         * True when the event completes a frustration signal.
         */
        boolean accept(EventContext event);

        /**
         * Marks the event with the signal.
         */
        void onDetected(EventContext event);
    }
}
