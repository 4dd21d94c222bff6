package config;

import java.util.Collection;

/**
 * Upload settings from the configuration: how many events make a batch ("eventsBatchSize") and
 * how long events may wait ("sendInterval", ms).
 */
public class ConfigRefresher implements ConfigurableProcessor {
    static final ConfigRefresher INSTANCE = new ConfigRefresher();
    public volatile int batchSize = 20;
    public volatile long sendIntervalMillis = 5000L;

    public static ConfigRefresher getInstance() {
        return INSTANCE;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public long getSendIntervalMillis() {
        return sendIntervalMillis;
    }

    @Override
    public void configure(Config config) {
        batchSize = config.getValue("eventsBatchSize", batchSize);
        sendIntervalMillis = config.getValue("sendInterval", sendIntervalMillis);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }
}
