/*
 * Builds the start settings map in two passes. Every key of the manifest's meta-data bundle goes
 * in first, then each non-null start option is written on top, so an option overrides a meta-data
 * entry with the same key. If the package cannot be found, only the options are used.
 */
package bootstrap;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The start settings: the app's manifest meta-data, overridden by the options given to start.
 */
public class AgentSettings {
    public final Application application;
    public final Map<String, Object> values;

    public AgentSettings(Application application, Map<String, Object> values) {
        this.application = application;
        this.values = values;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public static Map<String, Object> load(Context context, Map<String, Object> options) {
        Map<String, Object> values = new HashMap<>();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    values.put(key, metaData.get(key));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no manifest meta-data to read
        }
        for (Map.Entry<String, Object> option : options.entrySet()) {
            // A null option is skipped rather than stored, so it never erases a meta-data value.
            // For example, meta-data appId=a with option appId=null keeps a.
            if (option.getValue() != null) {
                values.put(option.getKey(), option.getValue());
            }
        }
        return values;
    }
}
