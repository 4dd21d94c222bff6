package identity;

import java.util.UUID;

import app.session.SessionSource;

/**
 * The current session's id, renewed for each session, and the user's id: the custom one given at
 * the first start, else a random one, made then and kept across sessions.
 */
public class SessionIdHolder implements SessionSource {
    public volatile String sessionId;
    public volatile String userId;

    public void renew() {
        sessionId = UUID.randomUUID().toString();
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public synchronized String createUserId(String customUserId) {
        if (userId == null) {
            userId = customUserId != null ? customUserId : UUID.randomUUID().toString();
        }
        return userId;
    }

    @Override
    public String getSessionInfo() {
        return sessionId;
    }
}
