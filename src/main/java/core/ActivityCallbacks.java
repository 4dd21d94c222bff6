package core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.windowing.AppState;
import util.ActivityClassHolder;

/**
 * Feeds the app's activity lifecycle to the app state: the resumed and paused activity, and
 * the background when no activity is started.
 */
public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    public final AppState appState;
    public int startedActivities;

    public ActivityCallbacks(AppState appState) {
        this.appState = appState;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        appState.setAppInBackground(false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityClassHolder.setActivity(activity);
        appState.setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        appState.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The activity shown when the agent started was never counted.
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities == 0) {
            appState.setAppInBackground(true);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
