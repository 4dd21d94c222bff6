package core;

/**
 * Records the app's activities and windows.
 */
public interface SessionRecorder extends LifecycleListener, EventSourceProvider, ViewEventSource, ViewConstants {
    void refreshWindows();
}
