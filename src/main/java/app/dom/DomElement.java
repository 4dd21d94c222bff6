package app.dom;

import app.tracking.types.GestureType;

/**
 * A web view's DOM event: what was done, when, and the page's message about it.
 */
public class DomElement {

    public final GestureType gestureType;
    public final long timestamp;
    public final String message;

    public DomElement(GestureType gestureType, long timestamp, String message) {
        this.gestureType = gestureType;
        this.timestamp = timestamp;
        this.message = message;
    }

    public GestureType getGestureType() {
        return gestureType;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
