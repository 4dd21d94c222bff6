package viewtree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import core.SessionRecorder;
import core.ViewConstants;
import core.ViewEventSource;

/**
 * Joins screen sources to screen observers: each source is told this registry, a screen it
 * closes reaches every observer, and the recorders then look at the windows again.
 */
public class ListenerRegistry implements ViewConstants {
    public final List<ViewEventSource> sources = new CopyOnWriteArrayList<>();
    public final List<ViewConstants> observers = new CopyOnWriteArrayList<>();
    public final List<SessionRecorder> trackers = new CopyOnWriteArrayList<>();

    public void registerSource(ViewEventSource source) {
        sources.add(source);
        source.onDetectorConnected(this);
    }

    public void registerObserver(ViewConstants observer) {
        observers.add(observer);
    }

    public void registerTracker(SessionRecorder tracker) {
        trackers.add(tracker);
    }

    @Override
    public void onScreenClosed(String screenName) {
        for (ViewConstants observer : observers) {
            observer.onScreenClosed(screenName);
        }
        for (SessionRecorder tracker : trackers) {
            tracker.refreshWindows();
        }
    }
}
