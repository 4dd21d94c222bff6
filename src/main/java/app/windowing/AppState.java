package app.windowing;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.elements.DrawableElement;
import app.elements.ViewElement;
import core.AppStateListener;
import core.LifecycleListener;
import core.ViewConstants;

/**
 * The app's state as the SDK sees it: the activity in front and its window, whether the app is
 * in the background, and the session's recording state. One instance per running agent; its
 * listeners hear each change.
 */
public class AppState implements LifecycleListener, ViewConstants {

    public enum SessionState {
        Recording,
        Paused
    }

    public static AppState instance;

    public volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
    public volatile boolean appInBackground;
    public volatile boolean loadPhase;
    public volatile boolean triggeringFromTilt;
    public volatile String sessionId;
    public volatile SessionState sessionState = SessionState.Recording;
    public volatile String configVersion = "";
    public volatile WindowType.WindowKind windowKind = WindowType.WindowKind.Activity;
    public volatile boolean tiltEnabled;
    public volatile boolean reactNative;
    public volatile int orientation;
    public volatile Collection<DrawableElement> elements = Collections.emptyList();
    public final List<AppStateListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    public void addListener(AppStateListener listener) {
        listeners.add(listener);
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        for (AppStateListener listener : listeners) {
            listener.onActivityResumed(activity);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void onActivityPaused(Activity activity) {
        for (AppStateListener listener : listeners) {
            listener.onActivityPaused(activity);
        }
    }

    /**
     * The window of the activity in front, or null without one.
     */
    public ViewElement getCurrentWindow() {
        Activity activity = getCurrentActivity();
        return activity != null && activity.getWindow() != null
                ? new ViewElement(activity.getWindow().getDecorView(), false, null, null) : null;
    }

    public View getCurrentRootView() {
        ViewElement window = getCurrentWindow();
        return window != null ? window.getView() : null;
    }

    /**
     * The windows to draw, bottom first: the tracked ones from the front activity's up, else the
     * front activity's.
     */
    public Collection<DrawableElement> getDrawableElements() {
        ViewElement window = getCurrentWindow();
        List<DrawableElement> tracked = new ArrayList<>(elements);
        for (int i = 0; i < tracked.size(); i++) {
            if (window == null || tracked.get(i).getView() == window.getView()) {
                return tracked.subList(i, tracked.size());
            }
        }
        return window != null ? Collections.<DrawableElement>singletonList(window) : Collections.<DrawableElement>emptyList();
    }

    /**
     * The windows tracked, bottom first; the top one gives the kind of window in front.
     */
    public void setElements(Collection<DrawableElement> elements) {
        this.elements = new ArrayList<>(elements);
        WindowType.WindowKind kind = WindowType.WindowKind.Activity;
        for (DrawableElement element : elements) {
            kind = WindowType.kindOf(element.getView());
        }
        windowKind = kind;
    }

    public String getScreenHierarchy() {
        List<String> names = new ArrayList<>();
        for (DrawableElement element : getDrawableElements()) {
            names.add(element.getTypeName());
        }
        return names.toString();
    }

    public boolean isAppInBackground() {
        return appInBackground;
    }

    /**
     * Listeners hear only a change.
     */
    public void setAppInBackground(boolean appInBackground) {
        if (this.appInBackground == appInBackground) {
            return;
        }
        this.appInBackground = appInBackground;
        for (AppStateListener listener : listeners) {
            if (appInBackground) {
                listener.onBackground();
            } else {
                listener.onForeground();
            }
        }
    }

    /**
     * Listeners hear only a change of orientation.
     */
    public void setOrientation(int orientation) {
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;
        for (AppStateListener listener : listeners) {
            listener.onOrientationChanged(orientation);
        }
    }

    public boolean isLoadPhase() {
        return loadPhase;
    }

    public boolean isTriggeringFromTilt() {
        return triggeringFromTilt;
    }

    public void setTriggeringFromTilt(boolean triggeringFromTilt) {
        this.triggeringFromTilt = triggeringFromTilt;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public void setRecording(boolean recording) {
        sessionState = recording ? SessionState.Recording : SessionState.Paused;
    }

    public boolean isRecording() {
        return sessionState == SessionState.Recording;
    }

    public void setReactNative(boolean reactNative) {
        this.reactNative = reactNative;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    /**
     * The configuration is refreshed while no version of it is known yet.
     */
    public boolean shouldRefreshConfig() {
        return configVersion.isEmpty();
    }

    /**
     * The kind of the window in front: events in popups, dialogs and floating windows are
     * processed on the caller's thread.
     */
    public WindowType.WindowKind getWindowKind() {
        return windowKind;
    }

    /**
     * Whether orientation changes are tracked as Tilt events.
     */
    public boolean isTiltEnabled() {
        return tiltEnabled;
    }

    /**
     * A closed screen keeps its windows tracked: a dialog still open when it is shown again is
     * not a new one.
     */
    @Override
    public void onScreenClosed(String screenName) {
        // no code here
    }
}
