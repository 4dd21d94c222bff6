package viewtree;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fragment callbacks registered per screen, to unregister when the screen closes or the
 * agent stops.
 */
public class FragmentRegistry {
    public final Map<String, Runnable> registrations = new ConcurrentHashMap<>();

    public void add(String screen, Runnable unregister) {
        Runnable previous = registrations.put(screen, unregister);
        if (previous != null) {
            previous.run();
        }
    }

    public void release(String screen) {
        Runnable unregister = registrations.remove(screen);
        if (unregister != null) {
            unregister.run();
        }
    }

    public void release() {
        for (String screen : new ArrayList<>(registrations.keySet())) {
            release(screen);
        }
    }
}
