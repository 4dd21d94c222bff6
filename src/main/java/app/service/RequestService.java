package app.service;

import java.util.List;
import java.util.Map;

import app.tracking.events.EventWindowDetector;
import transport.RequestDispatcher;

/**
 * Sends the agent's events to the service that uploads them.
 */
public interface RequestService extends RequestDispatcher {

    /**
     * The request types: 0 events in the payload, 1 session events, 5 events handed over
     * directly. A type indexes its own callback slot.
     */
    int[] REQUEST_TYPES = {0, 1, 2, 3, 4, 5};

    void sendEvents(List<? extends EventWindowDetector> events, ResponseCallback callback);

    void sendSessionEvents(List<Integer> ids, String session, ResponseCallback callback);

    boolean isRequestPending(int requestType);

    /**
     * What the service needs to upload for the agent: the collection server, the session and the
     * tokens the server gave.
     */
    interface AgentMetadata {

        String getServerUrl();

        String getSessionId();

        Map<String, String> getTokens();

        /**
         * The named resource (config, events) under the server's url, path and all.
         */
        default String getUrl(String name) {
            String url = getServerUrl();
            return url + (url.endsWith("/") ? "" : "/") + name;
        }
    }
}
