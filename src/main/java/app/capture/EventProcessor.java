package app.capture;

import app.tracking.events.EventContext;
import app.tracking.events.TrackedEvent.EventType;
import app.windowing.ViewLookup;

/**
 * One step of event processing; the chain runs the steps in order until one discards the event.
 */
public abstract class EventProcessor {

    public enum ProcessResult {
        Processed,
        Discard
    }

    public ViewLookup processorContext;

    protected EventProcessor() {
    }

    protected EventProcessor(ViewLookup processorContext) {
        this.processorContext = processorContext;
    }

    public abstract ProcessResult processEvent(EventContext context, EventType eventType);
}
