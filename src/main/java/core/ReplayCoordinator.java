package core;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import app.eventbus.EventRegistry;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.MaskingHandler;
import app.service.SdkInfoProvider;
import app.windowing.AppState;
import app.windowing.ViewLookup;
import app.windowing.WindowElementFactory;
import capture.ActivityTracker;
import config.Config;
import config.ConfigurableProcessor;
import events.EventQueue;
import sender.EventSenderFactory;
import store.EventStore;
import util.ActivityClassHolder;
import viewtree.ElementKinds;
import viewtree.FragmentRegistry;
import viewtree.ListenerRegistry;

/**
 * Records the app's screens: each resumed activity gets its windows tracked and is handed to the
 * event tracker; a paused one closes its screen. Screens named in "screensToExclude" (start
 * options and configuration) are left alone.
 */
public class ReplayCoordinator implements SessionRecorder, AppStateListener, ConfigurableProcessor {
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
        Activity shown = ActivityClassHolder.getActivity();
        if (shown != null && appState.getCurrentActivity() == null) {
            appState.setAppInBackground(false);
            appState.setCurrentActivity(shown);
            refreshWindows();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String key = activityTracker.keyOf(activity);
        if (startExclusions.contains(key) || excludedScreens.contains(key)) {
            LOG.log('d', "Screen %s is excluded", key);
            return;
        }
        viewTracker.track(activity, key, fragments);
        refreshWindows();
        tracker.onActivityEvent(this, activity, key);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        dataDispatcher.onScreenClosed(activityTracker.keyOf(activity));
    }

    @Override
    public void onOrientationChanged(int orientation) {
        viewTracker.onOrientationChanged(orientation);
    }

    @Override
    public void refreshWindows() {
        appState.setElements(windowFactory.createElements());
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
