package app.logging;

import java.util.IllegalFormatException;

/**
 * One class's log: a level character ('v', 'd', 'i', 'w', 'e', 's') and a format with its arguments.
 */
public class Logger {

    private final String tag;
    private static final ThreadLocal<Boolean> COLLECTING = new ThreadLocal<>();

    Logger(String tag) {
        this.tag = tag;
    }

    public boolean isEnabled() {
        return LoggerFactory.enabled;
    }

    public void log(char level, String format, Object... args) {
        if (isEnabled()) {
            LoggerFactory.out.println(level + "/" + tag + ": " + format(format, args));
        }
    }

    public void logError(char level, String format, Throwable error, Object... args) {
        if (isEnabled()) {
            log(level, "%s: %s", format(format, args), error);
        }
        // An error logged while collecting one is not collected again.
        store.LogCollector collector = LoggerFactory.collector;
        if (collector != null && COLLECTING.get() == null) {
            COLLECTING.set(Boolean.TRUE);
            try {
                collector.collect(format(format, args), error);
            } finally {
                COLLECTING.remove();
            }
        }
    }

    private static String format(String format, Object... args) {
        try {
            return args == null || args.length == 0 ? format : String.format(format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
