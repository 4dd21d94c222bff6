/*
 * Carries an event's JSON text across a parcel boundary. The NonParcelableEvent constructor
 * serializes the event once, writeToParcel writes only that string, and CREATOR reads it back into
 * a new EventParcel.
 */
package app.tracking.events;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries a NonParcelableEvent's JSON to the service.
 */
public class EventParcel implements EventWindowDetector, Parcelable {

    public static final Creator<EventParcel> CREATOR = new Creator<EventParcel>() {
        @Override
        public EventParcel createFromParcel(Parcel in) {
            // Reads the single string that writeToParcel writes, so the two must stay in step.
            return new EventParcel(in.readString());
        }

        @Override
        public EventParcel[] newArray(int size) {
            return new EventParcel[size];
        }
    };

    public final String json;

    public EventParcel(NonParcelableEvent event) {
        this(event.toJson().toString());
    }

    public EventParcel(String json) {
        this.json = json;
    }

    @Override
    public JSONObject toJson() {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Text that is not a valid JSON object fails here, on each call, not at construction.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json);
    }
}
