package app.utils;

import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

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
}
