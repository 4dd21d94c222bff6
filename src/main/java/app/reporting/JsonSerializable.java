package app.reporting;

import org.json.JSONObject;

/**
 * A report part that writes itself as a JSON object.
 */
public interface JsonSerializable {
    JSONObject toJson();
}
