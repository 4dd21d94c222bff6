package config;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * The agent's configurable parts and the current configuration: applyConfig keeps a
 * configuration and hands it, primary parts first, to every part whose types hold its type.
 */
public class DependencyGraph {
    public static final Logger LOG = LoggerFactory.getLogger(DependencyGraph.class);
    public final CopyOnWriteArrayList<ConfigurableProcessor> primary = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<ConfigurableProcessor> processors = new CopyOnWriteArrayList<>();
    public volatile Config config = new JsonConfig(new HashMap<>(), 1);

    public void registerPrimary(ConfigurableProcessor processor) {
        primary.addIfAbsent(processor);
    }

    public void register(ConfigurableProcessor processor) {
        processors.addIfAbsent(processor);
    }

    public void unregister(ConfigurableProcessor processor) {
        primary.remove(processor);
        processors.remove(processor);
    }

    public Config getConfig() {
        return config;
    }

    public void applyConfig(Config config) {
        this.config = config;
        apply(primary, config);
        apply(processors, config);
    }

    /**
     * A part that fails is logged and the rest still get the configuration.
     */
    static void apply(List<ConfigurableProcessor> targets, Config config) {
        for (ConfigurableProcessor processor : targets) {
            if (processor.getConfigTypes().contains(config.getType())) {
                try {
                    processor.configure(config);
                } catch (RuntimeException e) {
                    LOG.logError('e', "Failed configuring %s", e, processor);
                }
            }
        }
    }
}
