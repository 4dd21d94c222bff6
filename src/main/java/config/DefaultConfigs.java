package config;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The configuration that the service process starts from (service 11): empty until a part puts
 * values in it.
 */
public class DefaultConfigs {

    public static final Config DEFAULT = new JsonConfig(new ConcurrentHashMap<>(), 1);

    public static Config get() {
        return DEFAULT;
    }
}
