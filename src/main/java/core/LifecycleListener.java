package core;

import app.windowing.ViewLookup;

/**
 * Follows the agent's life: onUpdate once it has started, with its services; onAgentStopped when
 * its stop has begun; shutdown once the events left at the stop are sent.
 */
public interface LifecycleListener {
    default void onUpdate(ViewLookup services) {
    }

    default void onAgentStopped() {
    }

    default void shutdown() {
    }
}
