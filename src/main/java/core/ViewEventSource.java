package core;

/**
 * A source of screen events; it is told which registry it reports to.
 */
public interface ViewEventSource {
    void onDetectorConnected(Object detector);
}
