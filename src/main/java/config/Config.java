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

    int getType();

    int size();

    boolean isEmpty();

    /**
     * The named object, or an empty section when there is none.
     */
    Config getSection(String name);

    Boolean getBoolean(String key, Boolean defaultValue);

    <T> Collection<T> getCollection(String key, Collection<T> defaultValue);

    Map<String, Object> toMap();

    void put(String key, Object value);
}
