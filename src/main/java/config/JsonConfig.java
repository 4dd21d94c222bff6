/*
 * Wraps a map of values parsed from JSON, tagged with a configuration type, and answers typed
 * lookups that fall back to a default. getValue drives the typed getters by turning stored numbers
 * into the default's numeric class. put, toMap and getSection's existing objects all work on the
 * live map.
 */
package config;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A configuration read from JSON: objects are maps, arrays are lists. A section shares its map
 * with the configuration that holds it.
 */
public class JsonConfig implements Config {

    public final Map<String, Object> values;

    public final int type;

    public JsonConfig(Map<String, Object> values, int type) {
        this.values = values;
        this.type = type;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Config getSection(String name) {
        Object section = values.get(name);
        // A missing or non-object entry gives an empty section of the same type; values put into
        // that empty section are not kept in this configuration.
        return new JsonConfig(section instanceof Map ? (Map<String, Object>) section : new HashMap<>(), type);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defaultValue) {
        Object value = values.get(key);
        // Parsed numbers may be Integer, Long or Double, so the value is converted to the
        // default's class: 2.7 read with default 0 becomes Integer 2.
        if (value instanceof Number && defaultValue instanceof Number) {
            Number number = (Number) value;
            if (defaultValue instanceof Integer) {
                value = number.intValue();
            } else if (defaultValue instanceof Long) {
                value = number.longValue();
            } else if (defaultValue instanceof Float) {
                value = number.floatValue();
            } else if (defaultValue instanceof Double) {
                value = number.doubleValue();
            }
        }
        // A null default always returns null. A value of another class, such as the string "5"
        // with default 0, gives the default.
        return value != null && defaultValue != null && defaultValue.getClass().isInstance(value) ? (T) value : defaultValue;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        // The float is boxed to Float, so a stored number comes back through floatValue.
        return getValue(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return getValue(key, defaultValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Collection<T> getCollection(String key, Collection<T> defaultValue) {
        Object value = values.get(key);
        return value instanceof Collection ? (Collection<T>) value : defaultValue;
    }

    @Override
    public Map<String, Object> toMap() {
        // The live map is handed out, so ConfigValidator.merge uses these values as its base, and
        // changes made to the map show in this configuration.
        return values;
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
