/*
 * Keeps the configuration's "integrations" section. When a configuration sets "monitorSession", it
 * reports the session start through ErrorReporter, then reports a map from each enabled
 * integration's name to its session and user ids. Integrations are addressed by index into
 * INTEGRATIONS, and isEnabled and getBaseUrl read the section kept from the last configure.
 */
package bootstrap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import config.Config;
import config.ConfigurableProcessor;
import config.JsonConfig;
import identity.SessionIdHolder;
import transport.RequestDispatcher;

/**
 * The session's integrations (0 AppsFlyer, 1 Crashlytics) from the configuration's "integrations"
 * section, and the session start that a monitored configuration makes.
 */
public class CrashReporter implements ConfigurableProcessor {
    public static final String[] INTEGRATIONS = {"appsflyer", "crashlytics"};
    public final ErrorReporter reporter;
    public final RequestDispatcher.ConfigStore configStore;
    public final SessionIdHolder sessionIdHolder;
    /**
     * Starts as an empty configuration so isEnabled and getBaseUrl work before the first
     * configure. It is volatile so a configure on one thread is seen by readers on others.
     */
    public volatile Config integrations = new JsonConfig(new HashMap<>(), 0);

    public CrashReporter(ErrorReporter reporter, RequestDispatcher.ConfigStore configStore, SessionIdHolder sessionIdHolder) {
        this.reporter = reporter;
        this.configStore = configStore;
        this.sessionIdHolder = sessionIdHolder;
    }

    @Override
    public void configure(Config config) {
        // Replaced before the monitor check, so the enabled flags read below come from this same
        // configuration.
        integrations = config.getSection("integrations");
        if (config.getBoolean("monitorSession", Boolean.FALSE)) {
            Map<String, Object> details = new HashMap<>();
            details.put("sessionId", sessionIdHolder.getSessionId());
            details.put("userId", configStore.getUserId());
            // ErrorReporter ignores a repeat of the same session id, but the integration map below
            // is still reported on every monitored configure.
            reporter.reportStarted(sessionIdHolder.getSessionId(), details);
            Map<String, Object> tokens = new HashMap<>();
            for (int i = 0; i < INTEGRATIONS.length; i++) {
                // For example, integrations {crashlytics:{enabled:true}} gives {crashlytics:
                // {sessionId, userId}}; with none enabled nothing is reported.
                if (isEnabled(i)) {
                    tokens.put(INTEGRATIONS[i], getAttributes(i));
                }
            }
            if (!tokens.isEmpty()) {
                reporter.reportConfiguration(tokens);
            }
        }
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }

    public boolean isEnabled(int integration) {
        // An index outside 0..1 gives false instead of an array index error.
        return integration >= 0 && integration < INTEGRATIONS.length
                && integrations.getSection(INTEGRATIONS[integration]).getBoolean("enabled", Boolean.FALSE);
    }

    public Map<String, String> getAttributes(int integration) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("sessionId", sessionIdHolder.getSessionId());
        attributes.put("userId", configStore.getUserId());
        return attributes;
    }

    public String getBaseUrl(String integration) {
        String url = integrations.getSection(integration).getValue("url", "");
        // An absent or empty url both give null.
        return url.isEmpty() ? null : url;
    }
}
