package core;

import app.windowing.ViewLookup;

/**
 * Follows the agent's life, under the names the request dispatcher writes: onUpdate once it has
 * started, with its services; onStarted when its stop has begun; shutdown once the events left
 * at the stop are sent.
 */
public interface LifecycleListener {
    default void onUpdate(ViewLookup services) {
    }

    default void onStarted() {
    }

    default void shutdown() {
    }
}
