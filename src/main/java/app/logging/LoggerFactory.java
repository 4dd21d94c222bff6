package app.logging;

import java.io.PrintStream;

/**
 * Hands out the SDK's loggers; all of them write to one stream while logging is enabled.
 */
public class LoggerFactory {

    static volatile boolean enabled = true;
    static volatile PrintStream out = System.err;

    public static Logger getLogger(Class<?> type) {
        return new Logger(type.getSimpleName());
    }
}
