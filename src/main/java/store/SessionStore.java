package store;

/**
 * The agent's session store (service 32): the tracker's dispatcher. The configuration loader
 * only holds it.
 */
public interface SessionStore extends app.eventbus.EventDispatcher {
}
