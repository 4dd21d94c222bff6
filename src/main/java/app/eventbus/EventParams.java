package app.eventbus;

import android.view.View;

import java.util.Map;

/**
 * A registry event's name and its values by key.
 */
public class EventParams {

    private final String name;
    private final Map<String, Object> values;

    public EventParams(String name, Map<String, Object> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public Object get(String key) {
        return values.get(key);
    }

    /** The event's int value, under "type" (a custom event's action type). */
    public int getValue() {
        return (Integer) values.get("type");
    }

    public View getView() {
        return (View) values.get("view");
    }

    public View getTargetView() {
        return (View) values.get("targetView");
    }

    public String getSource() {
        return (String) values.get("source");
    }

    @Override
    public String toString() {
        return name + values;
    }
}
