package app.data;

import java.util.Map;

/**
 * Extra values that an app attached to a custom event.
 */
public class MapWrapper {

    public final Map<String, Object> values;

    public MapWrapper(Map<String, Object> values) {
        this.values = values;
    }
}
