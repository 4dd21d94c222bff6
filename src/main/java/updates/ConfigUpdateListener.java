package updates;

import app.session.SessionTokenReceiver;

/**
 * Takes the values the server sends back with its results (service 15).
 */
public interface ConfigUpdateListener extends SessionTokenReceiver {
}
