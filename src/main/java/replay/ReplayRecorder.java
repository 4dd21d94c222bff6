package replay;

import app.adapters.EditTextAdapter;
import config.ConfigurableProcessor;

/**
 * Records what the user types.
 */
public interface ReplayRecorder extends EditTextAdapter, ConfigurableProcessor {
}
