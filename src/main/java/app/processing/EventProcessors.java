package app.processing;

/**
 * The handlers that the tracker picks from: now for events processed at once on the caller's
 * thread, default for the tracked events, deferred for crash and stats events, retry for events
 * that could not be scheduled.
 */
public interface EventProcessors {

    EventHandler getNowHandler();

    EventHandler getDefaultHandler();

    EventHandler getDeferredHandler();

    EventHandler getRetryHandler();
}
