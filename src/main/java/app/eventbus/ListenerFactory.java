package app.eventbus;

/**
 * Wraps a registry listener, so that it runs the way the factory decides.
 */
public interface ListenerFactory {

    EventRegistry.Listener wrap(EventRegistry.Listener listener);
}
