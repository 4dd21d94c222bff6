package app.masking;

import android.app.Activity;

/**
 * Told when an activity becomes the screen, with the key that names it.
 */
public interface ActivityEventListener {

    void onActivityEvent(Object source, Activity activity, String activityKey);
}
