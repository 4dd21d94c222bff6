package app.masking;

import app.tracking.events.EventContext;

/**
 * Measures event processing: onEventStarted when a captured event is taken up, onEventDispatched
 * once it has been processed and dispatched, with the processing time in milliseconds.
 */
public interface PerformanceMonitor {

    void onEventStarted(EventContext event);

    void onEventDispatched(EventContext event, long elapsedMillis);
}
