package config;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A configuration of one type: 0 for the one that a loader completes (fetched or replayed), 1
 * for the stored and asset ones it starts from.
 */
public interface Config {

    /**
     * Masking rules come with the configuration that the loader completes.
     */
    Collection<Integer> MASKING_TYPES = Collections.singletonList(0);

    /**
     * Feature flags, the capture processors and the performance settings also come with it.
     */
    Collection<Integer> REQUIRED_FLAGS = MASKING_TYPES;

    Collection<Integer> EVENT_IDS = MASKING_TYPES;

    Collection<Integer> CONFIG_TYPES = MASKING_TYPES;

    /**
     * The agent's parts take it as well.
     */
    Collection<Integer> KEYS = MASKING_TYPES;

    /**
     * The request dispatcher reads "useRpc" from it too.
     */
    Collection<Integer> SERVICE_IDS = MASKING_TYPES;

    /**
     * The event tracker reads its render delay from it.
     */
    Collection<Integer> MONITORED_IDS = MASKING_TYPES;

    int getType();

    int size();

    boolean isEmpty();

    /**
     * The named object, or an empty section when there is none.
     */
    Config getSection(String name);

    Boolean getBoolean(String key, Boolean defaultValue);

    /**
     * The value as the default's type (a number is converted to the default's number type); the
     * default when absent or of another type.
     */
    <T> T getValue(String key, T defaultValue);

    float getFloat(String key, float defaultValue);

    long getLong(String key, long defaultValue);

    <T> Collection<T> getCollection(String key, Collection<T> defaultValue);

    Map<String, Object> toMap();

    void put(String key, Object value);
}
