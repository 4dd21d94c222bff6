/*
 * Holds the snapshot scale read from configuration, falling back to 1 when none is set.
 */
package tracking;

import java.util.Collection;

import config.Config;
import config.ConfigurableProcessor;
import device.DisplayInfo;

/**
 * The scale of uploaded snapshots against the display: the configuration's "snapshotScale", 1 by
 * default.
 */
public class UploadScheduler implements ConfigurableProcessor {
    public final DisplayInfo displayInfo;
    /**
     * Volatile, so a scale written by configure is seen by readers on other threads.
     */
    public volatile float snapshotScale = 1f;

    public UploadScheduler(DisplayInfo displayInfo) {
        this.displayInfo = displayInfo;
    }

    @Override
    public void configure(Config config) {
        snapshotScale = config.getFloat("snapshotScale", 1f);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }
}
