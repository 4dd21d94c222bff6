/*
 * Merges the start settings with the SDK's values into one synchronized map. The SDK values win on
 * shared keys, and put adds or replaces entries later.
 */
package transport;

import android.app.Application;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.service.SdkInfoProvider;
import config.FeatureFlags;

/**
 * The start settings and the SDK's own values (sdkType, hybridMode), with values set while running.
 */
public class SdkInfoImpl implements SdkInfoProvider {
    public final Application application;
    /**
     * Synchronized, because values are put while running and read from other threads.
     */
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
    public final FeatureFlags featureFlags;

    public SdkInfoImpl(Application application, Map<String, Object> settings, Map<String, Object> sdkInfo, FeatureFlags featureFlags) {
        this.application = application;
        this.featureFlags = featureFlags;
        // Settings go in first so that SDK values override them. A null SDK value is skipped, so
        // it never erases a setting: url "a" in settings stays when the SDK's url is null.
        values.putAll(settings);
        for (Map.Entry<String, Object> entry : sdkInfo.entrySet()) {
            if (entry.getValue() != null) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Object value = values.get(key);
        // The cast is unchecked, so a stored value of another type fails only where the caller
        // uses it as T. A stored null reads as the default.
        return value != null ? (T) value : defaultValue;
    }

    @Override
    public String getString(String key) {
        Object value = values.get(key);
        // Any stored type is turned into text with toString, and a missing key gives null.
        return value != null ? value.toString() : null;
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        return get(key, defaultValue);
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }
}
