package app.logging;

import java.io.PrintStream;
import java.util.Collection;

import config.Config;
import config.ConfigurableProcessor;
import core.LifecycleListener;
import store.LogCollector;

/**
 * Hands out the SDK's loggers; all of them write to one stream while logging is enabled.
 */
public class LoggerFactory {

    static volatile boolean enabled = true;
    static volatile PrintStream out = System.err;
    static final DefaultLogger DEFAULT = new DefaultLogger();
    /**
     * Takes the logged errors while a session runs; see LogCollector.
     */
    public static volatile LogCollector collector;

    public static Logger getLogger(Class<?> type) {
        return new Logger(type.getSimpleName());
    }

    /**
     * The agent's own logger; the configuration's "enableLogs" switches all logging.
     */
    public static Logger getDefault() {
        return DEFAULT;
    }

    static class DefaultLogger extends Logger implements LifecycleListener, ConfigurableProcessor {
        DefaultLogger() {
            super("Agent");
        }

        @Override
        public void configure(Config config) {
            enabled = config.getBoolean("enableLogs", enabled);
        }

        @Override
        public Collection<Integer> getConfigTypes() {
            return Config.KEYS;
        }
    }
}
