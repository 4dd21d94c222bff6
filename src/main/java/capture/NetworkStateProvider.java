package capture;

import config.Config;

/**
 * Whether uploads may go now: with a network, or always when "networkCheck" is false.
 */
public class NetworkStateProvider {
    public static volatile boolean connected = true;
    public static volatile boolean networkCheck = true;

    /**
     * Starts from the configuration the agent has; later ones come through NetworkHandlerImpl.
     */
    public static NetworkStateProvider from(Config config) {
        networkCheck = config.getBoolean("networkCheck", Boolean.TRUE);
        return new NetworkStateProvider();
    }

    public boolean isAvailable() {
        return connected || !networkCheck;
    }
}
