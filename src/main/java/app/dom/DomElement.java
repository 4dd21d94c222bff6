package app.dom;

import app.tracking.types.GestureType;

/**
 * A web view's DOM event: what was done and when.
 */
public class DomElement {

    public final GestureType gestureType;
    public final long timestamp;

    public DomElement(GestureType gestureType, long timestamp) {
        this.gestureType = gestureType;
        this.timestamp = timestamp;
    }

    public GestureType getGestureType() {
        return gestureType;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
