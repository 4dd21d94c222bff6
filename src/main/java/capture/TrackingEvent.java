/*
 * An EventParcel that also carries its session id. toJson adds the id as "sessionId", and the
 * parcel form writes the superclass data and then the id, which CREATOR reads back in that same
 * order.
 */
package capture;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import app.tracking.events.EventParcel;

/**
 * A processed event as it is queued and sent: its session and its JSON.
 */
public class TrackingEvent extends EventParcel {
    public final String sessionId;

    public TrackingEvent(String sessionId, JSONObject json) {
        this(sessionId, json.toString());
    }

    TrackingEvent(String sessionId, String json) {
        super(json);
        this.sessionId = sessionId;
    }

    @Override
    public JSONObject toJson() {
        try {
            // Adds the id to the object the superclass returns; a JSONException is rethrown
            // unchecked.
            return super.toJson().put("sessionId", sessionId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(sessionId);
    }

    public static final Creator<TrackingEvent> CREATOR = new Creator<TrackingEvent>() {
        @Override
        public TrackingEvent createFromParcel(Parcel source) {
            // Mirrors writeToParcel: the superclass's JSON string first, then the id. Swapping
            // these reads would swap the two strings.
            String json = source.readString();
            return new TrackingEvent(source.readString(), json);
        }

        @Override
        public TrackingEvent[] newArray(int size) {
            return new TrackingEvent[size];
        }
    };

    @Override
    public String toString() {
        return json;
    }
}
