package capture;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.tracking.events.EventWindowDetector;

/**
 * A processed event as it is queued and sent: its session and its JSON.
 */
public class TrackingEvent implements EventWindowDetector, Parcelable {
    public final String sessionId;
    public final String json;

    public TrackingEvent(String sessionId, JSONObject json) {
        this(sessionId, json.toString());
    }

    TrackingEvent(String sessionId, String json) {
        this.sessionId = sessionId;
        this.json = json;
    }

    @Override
    public JSONObject toJson() {
        try {
            return new JSONObject(json).put("sessionId", sessionId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(json);
    }

    public static final Creator<TrackingEvent> CREATOR = new Creator<TrackingEvent>() {
        @Override
        public TrackingEvent createFromParcel(Parcel source) {
            return new TrackingEvent(source.readString(), source.readString());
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
