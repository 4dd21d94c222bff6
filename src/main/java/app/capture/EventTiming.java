package app.capture;

import android.graphics.Rect;
import android.view.View;

import app.tracking.events.EventContext;
import app.views.ViewUtils;

/**
 * When and where the events that detectors wait on happened.
 */
public final class EventTiming {

    private EventTiming() {
    }

    /**
     * An event in a trigger queue: its time, its view and the view's bounds at that time.
     */
    public static class TimedEvent {
        public final long timestamp;
        public final View view;
        public final Rect bounds;

        public TimedEvent(EventContext context) {
            this.timestamp = context.getTimestamp() > 0 ? context.getTimestamp() : System.currentTimeMillis();
            this.view = context.getView();
            this.bounds = view != null ? ViewUtils.getBoundsOnScreen(view) : new Rect();
        }

        @Override
        public String toString() {
            return "TimedEvent{" + timestamp + ", " + bounds + '}';
        }
    }
}
