package transport;

import java.util.List;

import app.service.RequestService;
import app.service.ResponseCallback;
import app.service.ServiceEndpoints;
import app.tracking.events.EventWindowDetector;

/**
 * Sends the agent's events to the service.
 */
public interface RequestDispatcher {
    void sendEvents(List<? extends EventWindowDetector> events, ResponseCallback callback);

    boolean isRequestPending(int requestType);

    /**
     * The agent's identity and server, as the requests carry them.
     */
    interface ConfigStore extends RequestService.AgentMetadata, ServiceEndpoints.Endpoint {
        String getUserId();
    }
}
