package tracking;

import java.util.List;

/**
 * The screen that the user is on.
 */
public class ScreenState {

    /**
     * What a screen is known by: its name, the names of the rule screens that apply to it, and
     * the screen whose rules stand in when it has none of its own.
     */
    public static class ScreenStateKey {

        public final String screenName;

        public final List<String> ruleNames;

        public final String defaultScreen;

        public ScreenStateKey(String screenName, List<String> ruleNames, String defaultScreen) {
            this.screenName = screenName;
            this.ruleNames = ruleNames;
            this.defaultScreen = defaultScreen;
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
    }
}
