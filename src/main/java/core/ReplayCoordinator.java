package core;

import android.app.Activity;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import app.elements.DrawableElement;
import app.eventbus.EventRegistry;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.MaskingHandler;
import app.scheduling.TaskScheduler;
import app.service.SdkInfoProvider;
import app.windowing.AppState;
import app.windowing.ViewLookup;
import app.windowing.WindowElementFactory;
import app.windowing.WindowType;
import capture.ActivityTracker;
import config.Config;
import config.ConfigurableProcessor;
import events.EventQueue;
import sender.EventSenderFactory;
import store.EventStore;
import viewtree.ElementKinds;
import viewtree.FragmentRegistry;
import viewtree.ListenerRegistry;

/**
 * Records the app's screens: each resumed activity gets its windows tracked and is handed to the
 * event tracker; a paused one closes its screen. Screens named in "screensToExclude" (start
 * options and configuration) are left alone. The windows are looked at again whenever the UI
 * thread is idle and they changed, so a dialog shown over a tracked activity is seen.
 */
public class ReplayCoordinator implements SessionRecorder, AppStateListener, ConfigurableProcessor,
        MessageQueue.IdleHandler {
    public static final Logger LOG = LoggerFactory.getLogger(ReplayCoordinator.class);
    public final AppState appState;
    public final ElementKinds viewTracker;
    public final FragmentRegistry fragments;
    public final PainterFactory tracker;
    public final ListenerRegistry registry;
    public final MaskingHandler maskingHandler;
    public final EventStore eventStore;
    public final EventQueue eventQueue;
    public final WindowElementFactory windowFactory;
    public final DataDispatcher dataDispatcher;
    public volatile ActivityTracker activityTracker = new ActivityTracker();
    public volatile Collection<String> startExclusions = Collections.emptyList();
    public volatile Collection<String> excludedScreens = Collections.emptyList();
    public volatile Object detector;

    public ReplayCoordinator(AppState appState, ElementKinds viewTracker, FragmentRegistry fragments, PainterFactory tracker,
            ListenerRegistry registry, MaskingHandler maskingHandler, EventStore eventStore, EventQueue eventQueue,
            WindowElementFactory windowFactory, DataDispatcher dataDispatcher) {
        this.appState = appState;
        this.viewTracker = viewTracker;
        this.fragments = fragments;
        this.tracker = tracker;
        this.registry = registry;
        this.maskingHandler = maskingHandler;
        this.eventStore = eventStore;
        this.eventQueue = eventQueue;
        this.windowFactory = windowFactory;
        this.dataDispatcher = dataDispatcher;
        appState.addListener(this);
        Looper.getMainLooper().getQueue().addIdleHandler(this);
    }

    /**
     * The activity shown when the agent started (always so for a Flutter host, which starts it
     * from Dart) was resumed before the callbacks were there: its windows are tracked now.
     */
    @Override
    public void onUpdate(ViewLookup services) {
        activityTracker = services.findViewById(19);
        SdkInfoProvider sdkInfo = services.findViewById(3);
        startExclusions = sdkInfo.get("screensToExclude", Collections.<String>emptyList());
        Activity shown = shownActivity();
        if (shown != null && appState.getCurrentActivity() == null) {
            appState.setAppInBackground(false);
            appState.setCurrentActivity(shown);
            refreshWindows();
        }
    }

    /**
     * The activity of the front window among those shown, or null: the one shown now, whichever
     * the agent last saw.
     */
    Activity shownActivity() {
        List<View> roots = windowFactory.getShownWindows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            Window window = WindowType.windowOf(roots.get(i));
            Window.Callback owner = window != null ? ElementKinds.ownerOf(window) : null;
            if (owner instanceof Activity) {
                return (Activity) owner;
            }
        }
        return null;
    }

    /**
     * The stop has begun: the windows are no longer looked at, and their touches are let go.
     */
    @Override
    public void onAgentStopped() {
        Looper.getMainLooper().getQueue().removeIdleHandler(this);
        viewTracker.release();
    }

    /**
     * The UI thread has nothing left to do: windows shown or gone since the last look are looked
     * at again.
     */
    @Override
    public boolean queueIdle() {
        if (!trackedWindows().equals(windowFactory.getShownWindows())) {
            refreshWindows();
        }
        return true;
    }

    /**
     * The root views of the windows tracked, bottom first.
     */
    List<View> trackedWindows() {
        List<View> roots = new ArrayList<>();
        for (DrawableElement element : appState.elements) {
            roots.add(element.getView());
        }
        return roots;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String key = activityTracker.keyOf(activity);
        if (isExcluded(key)) {
            LOG.log('d', "Screen %s is excluded", key);
            return;
        }
        viewTracker.track(activity, key, fragments);
        refreshWindows();
        tracker.onActivityEvent(this, activity, key);
    }

    /**
     * An excluded screen uploads no close.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        String key = activityTracker.keyOf(activity);
        if (!isExcluded(key)) {
            dataDispatcher.onScreenClosed(key);
        }
    }

    boolean isExcluded(String key) {
        return startExclusions.contains(key) || excludedScreens.contains(key);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        viewTracker.onOrientationChanged(orientation);
    }

    /**
     * A dialog's window shown over a tracked activity (not over an excluded one) since the last
     * look has its touches tracked and is captured by a DialogPopup event.
     */
    @Override
    public void refreshWindows() {
        List<View> before = trackedWindows();
        appState.setElements(windowFactory.createElements());
        Activity activity = appState.getCurrentActivity();
        if (activity == null || ElementKinds.ownerOf(activity.getWindow()) == activity.getWindow().getCallback()) {
            return;
        }
        for (View root : trackedWindows()) {
            Window window = WindowType.windowOf(root);
            if (window != null && !before.contains(root) && WindowType.kindOf(root) == WindowType.WindowKind.Dialog) {
                viewTracker.trackWindow(window);
                Map<String, Object> values = new HashMap<>();
                values.put("view", root);
                eventQueue.schedule(() -> eventStore.dispatch(EventRegistry.EventName.DialogPopup, EventSenderFactory
                        .getInstance().create(EventRegistry.EventName.DialogPopup, values)), TaskScheduler.Priority.Event, true, 0L);
            }
        }
    }

    @Override
    public void onScreenClosed(String screenName) {
        fragments.release(screenName);
    }

    @Override
    public void onDetectorConnected(Object detector) {
        this.detector = detector;
    }

    /**
     * A WebView handed to the SDK is captured at once as a web view event.
     */
    @Override
    public boolean handleView(View view) {
        if (!(view instanceof WebView)) {
            return false;
        }
        Map<String, Object> values = new HashMap<>();
        values.put("targetView", view);
        eventStore.dispatch(EventRegistry.EventName.WebViewEvent, EventSenderFactory.getInstance()
                .create(EventRegistry.EventName.WebViewEvent, values));
        return true;
    }

    @Override
    public void configure(Config config) {
        List<String> excluded = new ArrayList<>();
        for (Object screen : config.getCollection("screensToExclude", Collections.emptyList())) {
            excluded.add(String.valueOf(screen));
        }
        excludedScreens = excluded;
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }
}
