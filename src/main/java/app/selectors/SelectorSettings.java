package app.selectors;

import config.Config;

/**
 * How view selectors are built, from the "selectorBuilder" section: whether they name views by
 * their resource id, and how deep traversals go.
 */
public class SelectorSettings {

    public boolean useIds = true;
    public int maxDepth = 50;

    public static SelectorSettings fromConfig(Config config) {
        Config section = config.getSection("selectorBuilder");
        SelectorSettings settings = new SelectorSettings();
        settings.useIds = section.getValue("useIds", true);
        settings.maxDepth = section.getValue("maxDepth", 50);
        return settings;
    }

    @Override
    public String toString() {
        return "{useIds: " + useIds + "; maxDepth: " + maxDepth + "}";
    }
}
