package tracking;

import java.util.Collection;

import app.scheduling.TaskScheduler;
import config.Config;
import config.ConfigurableProcessor;
import config.FeatureFlags;
import device.DisplayInfo;
import util.AppInfoProvider;

/**
 * Performance settings from the "performance" section: the main-thread time that an event may
 * take before it is reported, and the fast mode that shortens waits for the painter.
 */
public class PerfConfig implements ConfigurableProcessor, TaskScheduler.SchedulerConfig {

    public final AppInfoProvider appInfo;
    public final DisplayInfo displayInfo;
    public final FeatureFlags featureFlags;
    public long cpuTimeThreshold = 100L;
    public boolean fastMode;

    public PerfConfig(AppInfoProvider appInfo, DisplayInfo displayInfo, FeatureFlags featureFlags) {
        this.appInfo = appInfo;
        this.displayInfo = displayInfo;
        this.featureFlags = featureFlags;
    }

    public long getCpuTimeThreshold() {
        return cpuTimeThreshold;
    }

    @Override
    public boolean isFastMode() {
        return fastMode;
    }

    @Override
    public void configure(Config config) {
        Config section = config.getSection("performance");
        cpuTimeThreshold = section.getValue("cpuTimeThresholdMillis", 100L);
        fastMode = section.getValue("fastMode", false);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.CONFIG_TYPES;
    }
}
