package app.capture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import config.Config;

/**
 * The third-party rules of the configuration, tried in their order.
 */
public class RuleRegistry {

    public volatile List<EventRule> rules = Collections.emptyList();

    /**
     * Reads "rules": each with a "url" pattern, a "type" and optional "fields". Entries without a
     * url or a type are skipped.
     */
    @SuppressWarnings("unchecked")
    public void loadRules(Config thirdParty) {
        List<EventRule> loaded = new ArrayList<>();
        Collection<Map<String, Object>> entries = thirdParty.getCollection("rules", Collections.<Map<String, Object>>emptyList());
        for (Map<String, Object> entry : entries) {
            Object url = entry.get("url");
            Object type = entry.get("type");
            if (url != null && type != null) {
                Object fields = entry.get("fields");
                loaded.add(new EventRule(String.valueOf(type), String.valueOf(url),
                        fields instanceof List ? (List<String>) fields : Collections.<String>emptyList()));
            }
        }
        rules = loaded;
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    public EventRule findRule(String url) {
        for (EventRule rule : rules) {
            if (rule.matches(url)) {
                return rule;
            }
        }
        return null;
    }
}
