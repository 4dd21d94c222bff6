package store;

/**
 * The agent's session store (service 32). The configuration loader only holds it.
 */
public interface SessionStore {
}
