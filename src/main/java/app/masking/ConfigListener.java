package app.masking;

import config.ConfigurableProcessor;

/**
 * Takes the configurations that a loader completes, and the errors that stop one.
 */
public interface ConfigListener extends ConfigurableProcessor {

    void onError(Throwable error);
}
