package app.session;

/**
 * Gives the current session, which every event is built with.
 */
public interface SessionSource {

    String getSessionInfo();
}
