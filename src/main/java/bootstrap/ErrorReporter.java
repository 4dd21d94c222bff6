/*
 * Fans session news out to every registered EventObserver: start (once per session id),
 * configuration, exclusion, failure, warning and stop. Observers sit in a copy-on-write set, so an
 * observer added while a report is looping is allowed, and the running loop keeps its snapshot. An
 * observer added twice is kept once.
 */
package bootstrap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import agent.core.EventObserver;

/**
 * Tells the registered observers how the session goes.
 */
public class ErrorReporter {
    public final Set<EventObserver> observers = new CopyOnWriteArraySet<>();
    public volatile String startedSession;

    public void addObserver(EventObserver observer) {
        observers.add(observer);
    }

    /**
     * Once per session id: a renewed session is reported again.
     */
    public void reportStarted(String sessionId, Map<String, Object> details) {
        // sessionId must be non-null, since equals is called on it. A different id replaces the
        // remembered one and is announced.
        if (sessionId.equals(startedSession)) {
            return;
        }
        startedSession = sessionId;
        for (EventObserver observer : observers) {
            // Each observer gets onSessionStarted and then onSessionInitialized before the next
            // observer is told.
            observer.onSessionStarted(details);
            observer.onSessionInitialized();
        }
    }

    public void reportConfiguration(Map<String, Object> configuration) {
        for (EventObserver observer : observers) {
            observer.onConfigurationUpdated(configuration);
        }
    }

    public void reportExcluded(String reason, Map<String, Object> configuration) {
        for (EventObserver observer : observers) {
            observer.onSessionExcluded(reason, configuration);
        }
    }

    public void reportError(Throwable error) {
        for (EventObserver observer : observers) {
            observer.onSessionFailed(error);
        }
    }

    public void reportWarning(String warning) {
        for (EventObserver observer : observers) {
            observer.onSessionWarning(warning);
        }
    }

    /**
     * Ends the session: observers hear that it stopped.
     */
    public void clear() {
        // Forgetting the id lets the same session id be reported as started again after a clear.
        startedSession = null;
        for (EventObserver observer : observers) {
            observer.onSessionStopped();
        }
    }
}
