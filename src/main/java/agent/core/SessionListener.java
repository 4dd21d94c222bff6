package agent.core;

/**
 * The session callbacks as the SDK's public API names them.
 */
public interface SessionListener extends EventObserver {
}
