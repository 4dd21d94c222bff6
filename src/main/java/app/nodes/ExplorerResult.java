/*
 * Holds, as given, the extracted parts (each a map of names to values), the payload type and the
 * URL matcher of the rule that produced them; only the first two have getters.
 */
package app.nodes;

import java.util.Collection;
import java.util.Map;

/**
 * The parts of a third-party payload that a rule extracted.
 */
public class ExplorerResult {

    public final Collection<Map<String, Object>> parts;
    public final String type;
    public final String urlMatcher;

    public ExplorerResult(Collection<Map<String, Object>> parts, String type, String urlMatcher) {
        this.parts = parts;
        this.type = type;
        this.urlMatcher = urlMatcher;
    }

    public Collection<Map<String, Object>> getParts() {
        return parts;
    }

    public String getType() {
        return type;
    }
}
