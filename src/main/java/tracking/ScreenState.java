package tracking;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.windowing.AppState;

/**
 * The screen that the user is on.
 */
public class ScreenState {

    public final AppState appState;

    public volatile String screenName;

    public ScreenState(AppState appState) {
        this.appState = appState;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * The activity in front and the screen name set last; the activity's name stands in for a
     * screen name not set yet.
     */
    public ScreenStateKey getCurrentKey() {
        Activity activity = appState.getCurrentActivity();
        String activityName = activity != null ? activity.getClass().getSimpleName() : null;
        String name = screenName != null ? screenName : activityName;
        return new ScreenStateKey(name, Collections.<String>emptyList(), null, activityName, null, null);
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

        public ScreenStateKey(String screenName, List<String> ruleNames, String defaultScreen) {
            this(screenName, ruleNames, defaultScreen, null, null, null);
        }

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
