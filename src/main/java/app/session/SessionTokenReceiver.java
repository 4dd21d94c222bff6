package app.session;

import java.util.Map;

/**
 * Takes the session tokens that the collection server gives (service 15).
 */
public interface SessionTokenReceiver {

    void setSessionTokens(Map<String, String> sessionTokens);
}
