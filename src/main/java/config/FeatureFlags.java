package config;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import app.masking.FeatureFlag;

/**
 * The features the configuration turns on. Configured first, so processors read it in their own
 * configure.
 */
public class FeatureFlags implements ConfigurableProcessor {

    public final Set<FeatureFlag> enabled = EnumSet.noneOf(FeatureFlag.class);

    public boolean isEnabled(FeatureFlag flag) {
        return enabled.contains(flag);
    }

    @Override
    public void configure(Config config) {
        enabled.clear();
        for (FeatureFlag flag : FeatureFlag.values()) {
            if (config.getSection(flag.name()).getValue("enabled", false)) {
                enabled.add(flag);
            }
        }
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.REQUIRED_FLAGS;
    }
}
