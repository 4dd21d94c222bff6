package app.masking;

import java.util.List;

import capture.TrackingEvent;
import core.SessionTask;

/**
 * Makes the agent's configuration tasks: from the stored configuration, with a fetch, or handing
 * events over with the current configuration. Its cache is the stored configuration.
 */
public interface ConfigFetchCallback extends ViewProcessor {

    SessionTask createDefaultComponents();

    SessionTask createComponentsWithConfig(boolean fetchConfiguration);

    SessionTask createWithComponents(List<TrackingEvent> events, boolean applyImmediately);
}
