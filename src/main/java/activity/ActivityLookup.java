package activity;

import android.os.Handler;
import android.os.Looper;

/**
 * Reaches the app's UI thread, where activities and their windows live.
 */
public final class ActivityLookup {
    static final ActivityLookup INSTANCE = new ActivityLookup();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ActivityLookup getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the task now on the UI thread, or posts it there from another thread.
     */
    public void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
