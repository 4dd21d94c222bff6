package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in the app's private preferences; putting null removes the key.
 */
public class KeyValueStorage {

    public final SharedPreferences preferences;

    public KeyValueStorage(Context context) {
        this.preferences = context.getSharedPreferences("agent_configuration", Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    /**
     * Drops every stored value.
     */
    public void clear() {
        preferences.edit().clear().apply();
    }
}
