/*
 * Puts a crash hook ahead of the process's existing default uncaught-exception handler. install
 * saves that handler and sets a lambda that calls the current crashHandler, then the saved one.
 * uninstall restores the saved handler unless other code has since replaced the lambda.
 */
package bootstrap;

import android.app.Application;

import app.core.CrashHandler;

/**
 * Installs the SDK's uncaught-exception handler: a crash reaches the current crash handler, then
 * the handler that was there before.
 */
public final class AgentBootstrap {
    public static volatile CrashHandler crashHandler;
    static Thread.UncaughtExceptionHandler previous;
    static Thread.UncaughtExceptionHandler installed;

    private AgentBootstrap() {
    }

    public static synchronized void install(Application application) {
        // A second install does nothing. Without this guard the saved handler would be the earlier
        // lambda, which reads the same static and would call itself without end on a crash.
        if (installed != null) {
            return;
        }
        previous = Thread.getDefaultUncaughtExceptionHandler();
        installed = (thread, error) -> {
            // The field is read once into a local, so an uninstall that nulls it mid-crash cannot
            // cause a call on null between the check and the use.
            CrashHandler handler = crashHandler;
            if (handler != null) {
                handler.handle(error);
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }

    public static synchronized void uninstall() {
        // Restores only while the lambda is still the default, so a handler set by other code
        // afterwards is left in place.
        if (installed != null && Thread.getDefaultUncaughtExceptionHandler() == installed) {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        installed = null;
        crashHandler = null;
    }
}
