package capture;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Names the activities of a session: the class name, with a count from the second instance on
 * ("Main", "Main#2").
 */
public class ActivityTracker {
    public final Map<String, Integer> counts = new HashMap<>();
    public final Map<Integer, String> keys = new HashMap<>();

    public synchronized String keyOf(Activity activity) {
        String key = keys.get(System.identityHashCode(activity));
        if (key == null) {
            String name = activity.getClass().getSimpleName();
            int count = counts.merge(name, 1, Integer::sum);
            key = count == 1 ? name : name + "#" + count;
            keys.put(System.identityHashCode(activity), key);
        }
        return key;
    }
}
