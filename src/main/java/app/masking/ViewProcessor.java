package app.masking;

import java.util.Map;

/**
 * Keeps the configuration cache, which a new configuration version clears.
 */
public interface ViewProcessor {

    Map<String, ?> getCache();
}
