/*
 * Feeds each tracked event into the trigger queue for its type, then runs the frustration
 * detectors registered for that type and calls onDetected on each one that accepts. configure
 * rebuilds everything from the "frustration" section: it reads one DetectorSettings per
 * FrustrationType, creates new queues, then creates a new detector factory that gets this object
 * as its event source. Until configure has run, processEvent only reports the event as processed.
 */
package app.capture;

import java.util.Collection;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

import app.tracking.events.EventContext;
import app.tracking.events.SequenceEvent.FrustrationType;
import app.tracking.events.TrackedEvent.EventType;
import app.windowing.AppState;
import config.Config;
import config.ConfigurableProcessor;

/**
 * Runs the frustration detectors that the "frustration" section enables: each event joins its
 * trigger queue, then the detectors of its type look at it.
 */
public class FrustrationDetector extends EventProcessor implements ConfigurableProcessor, EventSourceProvider {

    public volatile EventTriggerQueues queues;
    public volatile FrustrationDetectorFactory detectors;

    @Override
    public ProcessResult processEvent(EventContext context, EventType eventType) {
        // The factory is read once into a local, so a configure running at the same time can't
        // swap it in the middle of the loop; null means not yet configured, and then nothing is
        // queued.
        FrustrationDetectorFactory current = detectors;
        if (current == null) {
            return ProcessResult.Processed;
        }
        // The event is queued before the detectors run, so a detector that reads its source sees
        // this event as the newest one in its window.
        queues.addEvent(context, eventType);
        Collection<DetectorRegistry.Detector> candidates = current.getDetectors(eventType);
        if (candidates != null) {
            for (DetectorRegistry.Detector detector : candidates) {
                if (detector.accept(context)) {
                    detector.onDetected(context);
                }
            }
        }
        return ProcessResult.Processed;
    }

    @Override
    public Deque<EventTiming.TimedEvent> getEventSource(EventType type) {
        return queues.getQueue(type);
    }

    /**
     * Each kind reads its section by label ("rageClick", ...): enabled, eventThreshold, timeWindow
     * in milliseconds and tolerance in percent.
     */
    @Override
    public void configure(Config config) {
        Config section = config.getSection("frustration");
        Map<FrustrationType, DetectorSettings> settings = new EnumMap<>(FrustrationType.class);
        for (FrustrationType type : FrustrationType.values()) {
            Config kind = section.getSection(type.getLabel());
            // Missing keys fall back to disabled, 3 events, 1000 ms and 10 percent.
            settings.put(type, new DetectorSettings(kind.getValue("enabled", false), kind.getValue("eventThreshold", 3),
                    kind.getValue("timeWindow", 1000), kind.getValue("tolerance", 10)));
        }
        // Orientation changes are tracked as Tilt events while their detector is on.
        AppState.getInstance().tiltEnabled = settings.get(FrustrationType.TOO_MANY_TILTS).isEnabled();
        // Queues are assigned before detectors, and both fields are volatile, so a thread that
        // sees the new factory in processEvent also sees these queues.
        queues = new EventTriggerQueues(settings);
        detectors = new FrustrationDetectorFactory(settings, this);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.CONFIG_TYPES;
    }

    @Override
    public String toString() {
        return FrustrationDetector.class.getSimpleName();
    }

    /**
     * The values are fixed at construction; one instance exists per frustration kind, and the
     * queues and the factory share the same map.
     */
    public static class DetectorSettings {
        public final boolean enabled;
        public final int eventThreshold;
        public final int timeWindow;
        public final int tolerance;

        public DetectorSettings(boolean enabled, int eventThreshold, int timeWindow, int tolerance) {
            this.enabled = enabled;
            this.eventThreshold = eventThreshold;
            this.timeWindow = timeWindow;
            this.tolerance = tolerance;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getEventThreshold() {
            return eventThreshold;
        }

        public int getTimeWindow() {
            return timeWindow;
        }

        public int getTolerance() {
            return tolerance;
        }
    }
}
