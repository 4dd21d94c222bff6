package core;

import android.app.Activity;

/**
 * Takes the activities that the session recorder sees.
 */
public interface PainterFactory {
    void onActivityEvent(Object source, Activity activity, String activityKey);
}
