package transport;

import capture.NetworkStateProvider;
import config.ConfigRefresher;

/**
 * When queued events go: with a network, once a batch is full or the oldest has waited the send
 * interval.
 */
public class DrainPolicy {
    public final ConfigRefresher settings;
    public final NetworkStateProvider network;

    public DrainPolicy(ConfigRefresher settings, NetworkStateProvider network) {
        this.settings = settings;
        this.network = network;
    }

    public boolean canSend() {
        return network.isAvailable();
    }

    public boolean shouldSend(int queued, long waitedMillis) {
        return canSend() && (queued >= settings.getBatchSize() || waitedMillis >= settings.getSendIntervalMillis());
    }

    public int getBatchSize() {
        return settings.getBatchSize();
    }

    public long getSendIntervalMillis() {
        return settings.getSendIntervalMillis();
    }
}
