package capture;

import java.util.Collection;

import config.Config;
import config.ConfigurableProcessor;

/**
 * Passes the network changes and each configuration's "networkCheck" to the network state that
 * uploads go by.
 */
public class NetworkHandlerImpl implements NetworkHandler, ConfigurableProcessor {

    @Override
    public void onNetworkChanged(boolean connected) {
        NetworkStateProvider.connected = connected;
    }

    @Override
    public void configure(Config config) {
        NetworkStateProvider.networkCheck = config.getBoolean("networkCheck", Boolean.TRUE);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }
}
