package core;

/**
 * Takes the device's network changes.
 */
public interface NetworkSink {
    void onNetworkChanged(boolean connected);
}
