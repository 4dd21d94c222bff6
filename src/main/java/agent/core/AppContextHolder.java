package agent.core;

import android.app.ActivityThread;
import android.content.Context;

/**
 * The application's context, for the parts that build views before any context is handed to
 * them: the Application that the process runs.
 */
public final class AppContextHolder {

    private AppContextHolder() {
    }

    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
