package capture;

import config.ConfigurableProcessor;
import core.PainterFactory;
import core.ViewEventSource;
import core.ViewConstants;

/**
 * The event tracker as the agent's parts see it.
 */
public interface AgentBridge extends PainterFactory, ViewEventSource, ViewConstants, ConfigurableProcessor {
}
