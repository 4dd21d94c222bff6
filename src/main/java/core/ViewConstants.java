package core;

/**
 * Observes the app's screens.
 */
public interface ViewConstants {
    void onScreenClosed(String screenName);
}
