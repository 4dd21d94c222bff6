package app.utils;

import org.json.JSONObject;

/**
 * The JSON object that the SDK's events write themselves into.
 */
public class ExtendedJsonObject extends JSONObject {
}
