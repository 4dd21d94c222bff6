/*
 * Builds one callback per sent batch. A success records the session it was sent under. A failure,
 * or a response without "sent", requeues the batch and reports a failed startup when that session
 * has had no success yet.
 */
package transport;

import java.util.List;
import java.util.function.Consumer;

import app.errors.ProcessException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.service.ResponseCallback;
import app.service.ResponseData;
import capture.TrackingEvent;
import events.EventQueue;

/**
 * Follows each sent batch: a failed one goes back to the queue, and when the first batch of a
 * session fails the session could not start.
 */
public class EventDispatcher {
    public static final Logger LOG = LoggerFactory.getLogger(EventDispatcher.class);
    public final EventQueue eventQueue;
    public final StartupListener startupListener;
    public final RequestDispatcher.ConfigStore configStore;
    public volatile String sentSession;

    public EventDispatcher(EventQueue eventQueue, StartupListener startupListener, RequestDispatcher.ConfigStore configStore) {
        this.eventQueue = eventQueue;
        this.startupListener = startupListener;
        this.configStore = configStore;
    }

    /**
     * The callback for one batch; done hears whether it was sent.
     */
    public ResponseCallback callbackFor(List<TrackingEvent> batch, Consumer<Boolean> done) {
        // Captured when the callback is built, so the reply is credited to the session the batch
        // went out under, even if the id changes before it arrives.
        String session = configStore.getSessionId();
        return new ResponseCallback() {
            @Override
            public void onResponse(ResponseData response) {
                // A reply that does not confirm "sent" takes the same path as a transport error,
                // so the batch is requeued.
                if (!response.getBoolean("sent")) {
                    onError(new ProcessException("The server did not take the events"));
                    return;
                }
                // Written from reply threads and read by later callbacks, so it is volatile.
                sentSession = session;
                done.accept(Boolean.TRUE);
            }

            @Override
            public void onError(Exception error) {
                LOG.logError('w', "Sending %d events failed", error, batch.size());
                eventQueue.requeue(batch);
                // For example, if the first batch of session A fails, startup is reported as
                // failed; once one batch of A succeeds, later failures only requeue.
                if (!session.equals(sentSession)) {
                    startupListener.onStartupFailed(error);
                }
                done.accept(Boolean.FALSE);
            }
        };
    }
}
