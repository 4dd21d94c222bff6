/*
 * Receives configuration load results. For each loaded configuration it starts the event
 * recorder's session when "monitorSession" is true, then hands the configuration to the dependency
 * graph. A failed load is logged and passed to the ErrorReporter's observers as a session failure.
 */
package bootstrap;

import java.util.Collection;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.ConfigListener;
import config.Config;
import config.DependencyGraph;
import config.EventRecorder;

/**
 * Applies each loaded configuration to the agent's parts; a failed load is reported.
 */
public class ConfigSetupListener implements ConfigListener {
    public static final Logger LOG = LoggerFactory.getLogger(ConfigSetupListener.class);
    public final DependencyGraph dependencyGraph;
    public final EventRecorder eventRecorder;
    public final ErrorReporter reporter;

    public ConfigSetupListener(DependencyGraph dependencyGraph, EventRecorder eventRecorder, ErrorReporter reporter) {
        this.dependencyGraph = dependencyGraph;
        this.eventRecorder = eventRecorder;
        this.reporter = reporter;
    }

    @Override
    public void configure(Config config) {
        // The flag defaults to false, so a configuration without it only reaches the dependency
        // graph and starts no session.
        if (config.getBoolean("monitorSession", Boolean.FALSE)) {
            eventRecorder.startSession();
        }
        dependencyGraph.applyConfig(config);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }

    @Override
    public void onStartupFailed(Throwable cause) {
        LOG.logError('e', "Configuration could not be loaded", cause);
        reporter.reportError(cause);
    }
}
