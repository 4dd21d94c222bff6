package config;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.utils.JsonUtils;

/**
 * Merges configurations and checks the result; the last one that passes is the current one.
 */
public class ConfigValidator {

    /**
     * The sections that must be JSON objects where present.
     */
    public static final String[] SECTIONS = {"sensitiveData", "device"};

    public Config config;

    public Config getConfig() {
        return config;
    }

    /**
     * Throws on text that is no JSON object; false for a configuration whose sections are not
     * objects.
     */
    public boolean load(String json, int type) throws JSONException {
        Map<String, Object> values = JsonUtils.toMap(json);
        for (String section : SECTIONS) {
            if (values.containsKey(section) && !(values.get(section) instanceof Map)) {
                return false;
            }
        }
        config = new JsonConfig(values, type);
        return true;
    }

    /**
     * The JSON's values over the shared (asset) configuration's, objects merged key by key. With
     * hardening, the shared configuration's sensitiveData can't be replaced.
     */
    public String merge(Config shared, String json, boolean hardening) throws JSONException {
        Map<String, Object> base = shared == null ? new HashMap<>() : shared.toMap();
        Map<String, Object> over = JsonUtils.toMap(json);
        if (hardening && base.containsKey("sensitiveData")) {
            over.remove("sensitiveData");
        }
        return new JSONObject(merge(base, over)).toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> over) {
        Map<String, Object> result = new HashMap<>(base);
        for (Map.Entry<String, Object> entry : over.entrySet()) {
            Object old = result.get(entry.getKey());
            result.put(entry.getKey(), old instanceof Map && entry.getValue() instanceof Map
                    ? merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue())
                    : entry.getValue());
        }
        return result;
    }
}
