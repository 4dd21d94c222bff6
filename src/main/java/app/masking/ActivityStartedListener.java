package app.masking;

import android.app.Activity;

/**
 * Told of an activity's start, resume and pause.
 */
public interface ActivityStartedListener {

    void onActivityStarted(Object source, Activity activity, String activityKey);

    void onActivityResumed(Object source, Activity activity, String activityKey);

    void onActivityPaused(Object source, Activity activity, String activityKey);
}
