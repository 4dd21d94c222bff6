package app.masking;

import app.windowing.ViewLookup;

/**
 * Follows the agent's life: started with its services, stopped, and its queue drained.
 */
public interface MaskingListener {

    void onUpdate(ViewLookup services);

    void onStarted();

    void shutdown();
}
