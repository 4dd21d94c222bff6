package identity;

import java.util.UUID;

import app.session.SessionSource;

/**
 * The current session's id, renewed for each session, and the user's id, made on first use.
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

    public synchronized String createUserId() {
        if (userId == null) {
            userId = UUID.randomUUID().toString();
        }
        return userId;
    }

    @Override
    public String getSessionInfo() {
        return sessionId;
    }
}
