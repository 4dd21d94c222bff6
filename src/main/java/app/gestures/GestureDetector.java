/*
 * Declares only the listener that a detector reports to; each callback takes the reporting object
 * first, then the key press, touch points, swipe start and end points, or new orientation that it
 * describes.
 */
package app.gestures;

import android.view.View;

import app.tracking.types.GestureType;
import core.ViewEventSource;

/**
 * Recognizes gestures on the app's windows and reports them to its listener.
 */
public interface GestureDetector {

    interface Listener extends ViewEventSource {
        void onMenuKeyClicked(Object detector);

        void onBackKeyClicked(Object detector);

        void onTouchEvent(Object detector, PointList point, GestureType type, View view);

        void onSwipeEvent(Object detector, PointList start, PointList end, GestureType type, View view);

        void onOrientationChanged(Object source, int currentOrientation);
    }
}
