package app.logging;

import java.util.IllegalFormatException;

/**
 * One class's log: a level character ('v', 'd', 'i', 'w', 'e', 's') and a format with its arguments.
 */
public class Logger {

    private final String tag;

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
    }

    private static String format(String format, Object... args) {
        try {
            return args == null || args.length == 0 ? format : String.format(format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
