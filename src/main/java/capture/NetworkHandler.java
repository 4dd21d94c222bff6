package capture;

import core.NetworkSink;

/**
 * Takes the device's network changes for the agent.
 */
public interface NetworkHandler extends NetworkSink {
}
