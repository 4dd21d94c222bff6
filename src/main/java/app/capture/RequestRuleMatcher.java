/*
 * Maps a payload's media type to an extractor that turns its body into field maps, keeping only
 * the fields a rule names. JSON turns an object, or an array of objects, into one map per object;
 * a form-encoded body becomes one map of its parameters. The constructor enables both types,
 * configure may replace the enabled set, and getHandler returns an extractor only for a type that
 * is both known and enabled.
 */
package app.capture;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.network.PayloadEvent;
import config.Config;

/**
 * Picks the extractor for a payload's content type. JSON and form bodies are read; the
 * configuration's "contentTypes" may narrow them.
 */
public class RequestRuleMatcher {

    public static final String JSON = "application/json";
    public static final String FORM = "application/x-www-form-urlencoded";

    public interface PartExtractor {
        /**
         * The payload's records, each kept to the rule's fields.
         */
        Collection<Map<String, Object>> extract(PayloadEvent payload, EventRule rule);
    }

    public static final Logger LOG = LoggerFactory.getLogger(RequestRuleMatcher.class);
    public final Map<String, PartExtractor> extractors = new HashMap<>();
    public volatile Collection<String> enabledTypes;

    public RequestRuleMatcher() {
        extractors.put(JSON, new PartExtractor() {
            @Override
            public Collection<Map<String, Object>> extract(PayloadEvent payload, EventRule rule) {
                List<Map<String, Object>> parts = new ArrayList<>();
                try {
                    Object body = new JSONTokener(payload.getData()).nextValue();
                    // A lone value is wrapped in a one-element array so both shapes share the
                    // loop; optJSONObject skips array elements that are not objects.
                    JSONArray records = body instanceof JSONArray ? (JSONArray) body : new JSONArray().put(body);
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.optJSONObject(i);
                        if (record != null) {
                            Map<String, Object> part = new LinkedHashMap<>();
                            for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                part.put(key, record.get(key));
                            }
                            parts.add(keep(part, rule));
                        }
                    }
                } catch (JSONException e) {
                    // A body that fails to parse yields an empty list, not an exception.
                    LOG.log('w', "third party payload is not JSON: %s", e.getMessage());
                }
                return parts;
            }
        });
        extractors.put(FORM, new PartExtractor() {
            @Override
            public Collection<Map<String, Object>> extract(PayloadEvent payload, EventRule rule) {
                // The "?" prefix lets Uri read the body as a query string. For a repeated name,
                // getQueryParameter gives only the first value, and an empty body gives one empty
                // map.
                Uri query = Uri.parse("?" + payload.getData());
                Map<String, Object> part = new LinkedHashMap<>();
                for (String name : query.getQueryParameterNames()) {
                    part.put(name, query.getQueryParameter(name));
                }
                return Collections.singletonList(keep(part, rule));
            }
        });
        enabledTypes = extractors.keySet();
    }

    public static Map<String, Object> keep(Map<String, Object> part, EventRule rule) {
        // An empty field list keeps everything; otherwise the map is trimmed in place through its
        // key set, e.g. fields [id] turn {id:1, name:x} into {id:1}.
        if (!rule.getFields().isEmpty()) {
            part.keySet().retainAll(rule.getFields());
        }
        return part;
    }

    /**
     * Reads "contentTypes" from the third-party section; all known types when absent.
     */
    public void configure(Config thirdParty) {
        // A type listed here that has no extractor still gets null from getHandler, because the
        // extractor lookup finds nothing for it.
        enabledTypes = thirdParty.getCollection("contentTypes", extractors.keySet());
    }

    /**
     * The extractor for a content type, parameters such as charset aside; null when the type is
     * unknown or not enabled.
     */
    public PartExtractor getHandler(String contentType) {
        if (contentType == null) {
            return null;
        }
        // For "Application/JSON; charset=utf-8", the split, trim and lowercase give
        // "application/json".
        String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        return enabledTypes.contains(mediaType) ? extractors.get(mediaType) : null;
    }
}
