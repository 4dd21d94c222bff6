package app.utils;

import android.graphics.Rect;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * Helpers that write event fields into JSON objects.
 */
public final class JsonUtils {

    private static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);

    private JsonUtils() {
    }

    /**
     * Puts the value under the key; a null value leaves the key out, and a failure is logged.
     */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            logger.logError('e', "failed to put %s", e, key);
        }
    }

    public static void putString(JSONObject json, String key, String value) {
        put(json, key, value);
    }

    /**
     * The value, or JSON null, so that a missing int still shows its key.
     */
    public static Object intOrNull(Integer value) {
        return value != null ? value : JSONObject.NULL;
    }

    /**
     * The rectangle's edges, or null for no rectangle.
     */
    public static JSONObject rectToJson(Rect rect) {
        if (rect == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        put(json, "left", rect.left);
        put(json, "top", rect.top);
        put(json, "right", rect.right);
        put(json, "bottom", rect.bottom);
        return json;
    }

    public static String describe(Object value) {
        return String.valueOf(value);
    }

    /**
     * Objects become maps and arrays lists, all the way down; no text gives an empty map.
     */
    public static Map<String, Object> toMap(String json) throws JSONException {
        return TextUtils.isEmpty(json) ? new HashMap<>() : toMap(new JSONObject(json));
    }

    static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * The map as JSON without the removed fields, each renamed field under its new name.
     */
    public static String toFilteredJson(Map<String, Object> map, Map<String, String> renamed,
            List<String> removed) {
        Map<String, Object> result = new HashMap<>(map);
        result.keySet().removeAll(removed);
        for (Map.Entry<String, String> rename : renamed.entrySet()) {
            if (result.containsKey(rename.getKey())) {
                result.put(rename.getValue(), result.remove(rename.getKey()));
            }
        }
        return new JSONObject(result).toString();
    }
}
