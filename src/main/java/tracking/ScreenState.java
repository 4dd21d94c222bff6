package tracking;

import android.app.Activity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Objects;

import app.eventbus.EventRegistry;
import app.service.SdkInfoProvider;
import app.scheduling.TaskScheduler;
import app.windowing.AppState;
import config.Config;
import config.ConfigurableProcessor;
import core.ViewConstants;
import core.ViewEventSource;
import events.EventQueue;
import sender.EventSenderFactory;
import store.EventStore;

/**
 * The screen that the user is on.
 */
public class ScreenState implements ViewEventSource, ConfigurableProcessor {

    public final AppState appState;

    public volatile String screenName;

    public EventStore eventStore;
    public EventQueue eventQueue;
    public boolean reactNative;
    public SdkInfoProvider sdkInfo;
    public volatile String namedScreen;
    public volatile String shownScreen;
    public volatile Collection<String> excludedScreens = Collections.emptyList();
    public volatile ViewConstants registry;

    public ScreenState(EventStore eventStore, AppState appState, EventQueue eventQueue, boolean reactNative,
            SdkInfoProvider sdkInfo) {
        this.appState = appState;
        this.eventStore = eventStore;
        this.eventQueue = eventQueue;
        this.reactNative = reactNative;
        this.sdkInfo = sdkInfo;
    }

    /**
     * Starts the named screen after the delay, unless another has replaced it by then: it becomes
     * the screen name and a StartScreenName event captures the front window. A null name ends the
     * named screen, and the screen shown under it is the screen again; a screen it replaces or ends
     * is closed to the registry's observers. A screen excluded by the start options or the
     * configuration is not recorded and uploads no close, as an excluded activity: while it is
     * the named screen, no touch is tracked.
     */
    public void record(String name, int delayMillis) {
        String ended = namedScreen;
        namedScreen = name;
        if (ended != null && !isExcluded(ended) && registry != null) {
            registry.onScreenClosed(ended);
        }
        if (name == null) {
            screenName = shownScreen;
            return;
        }
        if (isExcluded(name)) {
            return;
        }
        eventQueue.schedule(() -> {
            if (!name.equals(namedScreen)) {
                return;
            }
            screenName = name;
            Map<String, Object> values = new HashMap<>();
            values.put("targetView", appState.getCurrentRootView());
            values.put("screenName", name);
            eventStore.dispatch(EventRegistry.EventName.StartScreenName,
                    EventSenderFactory.getInstance().create(EventRegistry.EventName.StartScreenName, values));
        }, TaskScheduler.Priority.Event, true, delayMillis);
    }

    public boolean isExcluded(String name) {
        return excludedScreens.contains(name) || sdkInfo.get("screensToExclude", Collections.<String>emptyList()).contains(name);
    }

    /**
     * Whether the named screen shown is an excluded one.
     */
    public boolean isExcluded() {
        String named = namedScreen;
        return named != null && isExcluded(named);
    }

    /**
     * Sends the queued events now.
     */
    public void flush() {
        eventQueue.requestDrain();
    }

    /**
     * The server this session reports to.
     */
    public String getSessionUrl() {
        return sdkInfo.getString("url");
    }

    @Override
    public void onDetectorConnected(Object detector) {
        if (detector instanceof ViewConstants) {
            registry = (ViewConstants) detector;
        }
    }

    /**
     * Named screens in "screensToExclude" are not recorded.
     */
    @Override
    public void configure(Config config) {
        excludedScreens = config.getCollection("screensToExclude", Collections.<String>emptyList());
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }

    /**
     * The activity or fragment shown: a named screen stands over it until it ends.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
        this.shownScreen = screenName;
    }

    /**
     * The activity in front, the screen name set last and the named screen started; the
     * activity's name stands in for a screen name not set yet, and its rules for a screen
     * ("Main#2") without its own.
     */
    public ScreenStateKey getCurrentKey() {
        Activity activity = appState.getCurrentActivity();
        String activityName = activity != null ? activity.getClass().getSimpleName() : null;
        String name = screenName != null ? screenName : activityName;
        // The tracker names a screen after its activity ("Main", "Main#2") or its fragment.
        boolean fragment = activityName != null && screenName != null && !screenName.equals(activityName)
                && !screenName.startsWith(activityName + "#");
        return new ScreenStateKey(name, Collections.<String>emptyList(), activityName, activityName,
                fragment ? screenName : null, namedScreen);
    }

    /**
     * What a screen is known by: its name, the names of the rule screens that apply to it, and
     * the screen whose rules stand in when it has none of its own.
     */
    public static class ScreenStateKey {

        public final String screenName;

        public final List<String> ruleNames;

        public final String defaultScreen;

        public final String activityName;

        public final String fragmentName;

        public final String startScreenName;

        public ScreenStateKey(String screenName, List<String> ruleNames, String defaultScreen,
                              String activityName, String fragmentName, String startScreenName) {
            this.screenName = screenName;
            this.ruleNames = ruleNames;
            this.defaultScreen = defaultScreen;
            this.activityName = activityName;
            this.fragmentName = fragmentName;
            this.startScreenName = startScreenName;
        }

        public String getScreenName() {
            return screenName;
        }

        public List<String> getRuleNames() {
            return ruleNames;
        }

        public String getDefaultScreen() {
            return defaultScreen;
        }

        public String getActivityName() {
            return activityName;
        }

        public String getFragmentName() {
            return fragmentName;
        }

        public String getStartScreenName() {
            return startScreenName;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof ScreenStateKey)) {
                return false;
            }
            ScreenStateKey key = (ScreenStateKey) other;
            return Objects.equals(screenName, key.screenName) && Objects.equals(ruleNames, key.ruleNames)
                    && Objects.equals(defaultScreen, key.defaultScreen) && Objects.equals(activityName, key.activityName)
                    && Objects.equals(fragmentName, key.fragmentName) && Objects.equals(startScreenName, key.startScreenName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(screenName, ruleNames, defaultScreen, activityName, fragmentName, startScreenName);
        }
    }
}
