package transport;

/**
 * Told when the session could not get going.
 */
public interface StartupListener {
    void onStartupFailed(Throwable cause);
}
