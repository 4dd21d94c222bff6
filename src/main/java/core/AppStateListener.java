/*
 * Every callback has an empty default, so an implementer such as ReplayCoordinator overrides only
 * what it needs.
 */
package core;

import android.app.Activity;

/**
 * Told how the app's state changes.
 */
public interface AppStateListener {
    default void onForeground() {
    }

    default void onBackground() {
    }

    default void onActivityResumed(Activity activity) {
    }

    default void onActivityPaused(Activity activity) {
    }

    default void onOrientationChanged(int orientation) {
    }
}
