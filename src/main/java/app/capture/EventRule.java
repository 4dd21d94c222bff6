package app.capture;

import java.util.List;
import java.util.regex.Pattern;

/**
 * A third-party rule: payloads to URLs that the pattern matches are captured as the rule's type,
 * keeping only its fields (all fields when it lists none).
 */
public class EventRule {

    public final String type;
    public final String urlMatcher;
    public final Pattern pattern;
    public final List<String> fields;

    public EventRule(String type, String urlMatcher, List<String> fields) {
        this.type = type;
        this.urlMatcher = urlMatcher;
        this.pattern = Pattern.compile(urlMatcher);
        this.fields = fields;
    }

    public String getType() {
        return type;
    }

    public String getUrlMatcher() {
        return urlMatcher;
    }

    public List<String> getFields() {
        return fields;
    }

    public boolean matches(String url) {
        return url != null && pattern.matcher(url).find();
    }
}
