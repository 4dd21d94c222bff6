package app.core;

/**
 * Takes a failure that event processing can't recover from.
 */
public interface CrashHandler {

    void handle(Throwable error);
}
