package config;

import java.util.Map;

/**
 * Values that change part of the configuration.
 */
public class ConfigUpdate extends JsonConfig {
    public ConfigUpdate(Map<String, Object> values, int type) {
        super(values, type);
    }
}
