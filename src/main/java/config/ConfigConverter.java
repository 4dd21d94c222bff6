package config;

/**
 * Turns a configuration into the one that the service reads (service 20).
 */
public class ConfigConverter {

    /**
     * The "service" section of the configuration.
     */
    public static Config toServiceConfig(Config config) {
        return config.getSection("service");
    }
}
