/*
 * Keeps the last activity given to setActivity behind a volatile weak reference, so readers on any
 * thread see the latest value and holding it does not keep the activity from being collected.
 */
package util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The activity last shown, as the agent last saw it.
 */
public final class ActivityClassHolder {
    /**
     * Starts empty, so both getters return null until an activity is set; setActivity(null)
     * empties it again.
     */
    static volatile WeakReference<Activity> activity = new WeakReference<>(null);

    private ActivityClassHolder() {
    }

    public static void setActivity(Activity shown) {
        activity = new WeakReference<>(shown);
    }

    public static Activity getActivity() {
        return activity.get();
    }

    public static Class<? extends Activity> getActivityClass() {
        Activity shown = activity.get();
        return shown != null ? shown.getClass() : null;
    }
}
