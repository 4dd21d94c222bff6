package agent.core;

import java.util.Map;

/**
 * Hears how the session goes: started, initialized, configuration, exclusion, failure, stop.
 */
public interface EventObserver {
    void onSessionStarted(Map<String, Object> userDetails);

    void onSessionInitialized();

    void onConfigurationUpdated(Map<String, Object> config);

    void onSessionExcluded(String reason, Map<String, Object> configuration);

    void onSessionFailed(Throwable error);

    void onSessionWarning(String warning);

    void onSessionStopped();
}
