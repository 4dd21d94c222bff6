package app.masking;

import config.ConfigurableProcessor;
import transport.StartupListener;

/**
 * Takes the configurations that a loader completes, and the errors that stop one
 * (onStartupFailed, as the agent writes it).
 */
public interface ConfigListener extends ConfigurableProcessor, StartupListener {
}
