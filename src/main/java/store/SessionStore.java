package store;

import app.eventbus.EventDispatcher;
import config.ConfigurableProcessor;

/**
 * Keeps the session's processed events until they are sent.
 */
public interface SessionStore extends EventDispatcher, ConfigurableProcessor {
}
