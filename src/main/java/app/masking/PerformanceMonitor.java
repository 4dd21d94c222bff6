package app.masking;

import app.tracking.events.EventContext;

/**
 * Measures event processing: onEventCompleted when a captured event is taken up, onEventDispatched
 * once it has been processed and dispatched, with the processing time in milliseconds.
 */
public interface PerformanceMonitor {

    void onEventCompleted(EventContext event);

    void onEventDispatched(EventContext event, long elapsedMillis);
}
