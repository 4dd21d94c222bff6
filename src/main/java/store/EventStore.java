package store;

import app.eventbus.EventRegistry;

/**
 * The agent's app events: listeners by name, and dispatch to them (service 4).
 */
public interface EventStore extends EventRegistry {
}
