/*
 * Carries one HTTP exchange's URL, content type, body text and timestamp exactly as passed to the
 * constructor; the getters return those fields.
 */
package app.network;

/**
 * One HTTP exchange that the app made, as the network hook reports it.
 */
public class PayloadEvent {

    public final String url;
    public final String contentType;
    public final String data;
    public final long timestamp;

    public PayloadEvent(String url, String contentType, String data, long timestamp) {
        this.url = url;
        this.contentType = contentType;
        this.data = data;
        this.timestamp = timestamp;
    }

    public String getUrl() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }

    public String getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Prints only the body's length, 0 when it is null, so logging an event never writes the
        // body itself.
        return "PayloadEvent{" + url + ", " + contentType + ", " + (data != null ? data.length() : 0) + " chars}";
    }
}
