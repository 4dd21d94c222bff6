package app.masking;

import util.KeyValueStorage;

/**
 * Keeps the configuration cache, which a new configuration version clears.
 */
public interface ViewProcessor {

    KeyValueStorage getCache();
}
