/*
 * An IntentService that turns each incoming Intent into a WorkRequest for SessionServiceClient on
 * its worker thread, then answers through the ResultReceiver in the "receiver" extra. The answer
 * Bundle echoes the request type, says whether the request was sent, flags a failed result, and
 * carries the client's session tokens when there are any. onCreate builds the client, which must
 * exist before any Intent is handled.
 */
package com.clarisite.mobile;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.handlers.RequestResult;
import app.service.RequestService.AgentMetadata;
import app.service.SessionServiceClient;
import app.service.WorkRequest;
import app.tracking.events.EventWindowDetector;

/**
 * The service that IntentTransport starts: it runs each request of the Intent's extras through
 * SessionServiceClient on its worker thread and answers on the request's receiver.
 */
public class ClarisiteService extends IntentService {

    public static final int RESULT_CODE = 85492;

    public SessionServiceClient client;

    public ClarisiteService() {
        super("ClarisiteService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        client = new SessionServiceClient(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService passes a null Intent when the service is being restarted, and that case is
        // ignored.
        if (intent != null) {
            handle(client, intent);
        }
    }

    /**
     * Type 0 reads the events from the extras, type 5 takes the ones handed over in this process,
     * type 1 sends the session's event ids.
     */
    public static void handle(SessionServiceClient client, Intent intent) {
        // A missing "Request" extra gives -1, which matches no branch, so the request goes out
        // with a null event list.
        int type = intent.getIntExtra("Request", -1);
        List<EventWindowDetector> events = null;
        if (type == 0) {
            events = new ArrayList<>();
            // The "events" extra must be present and hold only EventWindowDetector items; a
            // missing list or another item type throws here.
            for (Parcelable event : intent.<Parcelable>getParcelableArrayListExtra("events")) {
                events.add((EventWindowDetector) event);
            }
        } else if (type == 5) {
            events = (List<EventWindowDetector>) WorkRequest.pendingEvents;
        } else if (type == 1) {
            // Wraps the ids and the session into one entry. For example, ids [3, 7] for session s
            // become {"session":"s","event_ids":[3,7]}.
            events = Collections.singletonList(new SessionEvents(
                    intent.getIntegerArrayListExtra("event_ids"), intent.getStringExtra("session")));
        }
        AgentMetadata metadata = intent.getParcelableExtra("agentMetadata");
        RequestResult result = client.execute(new WorkRequest<>(type, events), metadata, null);

        Bundle answer = new Bundle();
        answer.putInt("Request", type);
        answer.putBoolean("sent", result.isSuccess());
        // Only a failed result adds "securityBreach"; otherwise the key is absent rather than
        // false.
        if (result.isFailed()) {
            answer.putBoolean("securityBreach", true);
        }
        Map<String, String> tokens = client.getSessionTokens();
        // Tokens are copied into a nested "token" Bundle only when the client returned a map; an
        // empty map still yields an empty bundle.
        if (tokens != null) {
            Bundle token = new Bundle();
            for (Map.Entry<String, String> entry : tokens.entrySet()) {
                token.putString(entry.getKey(), entry.getValue());
            }
            answer.putBundle("token", token);
        }
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        // The Intent must carry a "receiver", and every answer is sent with RESULT_CODE.
        receiver.send(RESULT_CODE, answer);
    }

    /**
     * The ids of a session's events, uploaded as one entry.
     */
    public static class SessionEvents implements EventWindowDetector {
        public final List<Integer> ids;
        public final String session;

        public SessionEvents(List<Integer> ids, String session) {
            this.ids = ids;
            this.session = session;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("session", session);
                json.put("event_ids", new JSONArray(ids));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json;
        }
    }
}
