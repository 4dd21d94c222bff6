/*
 * Registered as a component callback, it passes each configuration change's orientation to
 * AppState and ignores low-memory notices.
 */
package core;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import app.windowing.AppState;

/**
 * Feeds the app's orientation changes to the app state.
 */
public class ExplorerConfig implements ComponentCallbacks {
    public final AppState appState;

    public ExplorerConfig(AppState appState) {
        this.appState = appState;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Only the orientation is forwarded; other configuration changes are dropped.
        appState.setOrientation(configuration.orientation);
    }

    @Override
    public void onLowMemory() {
    }
}
