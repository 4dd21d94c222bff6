package app.masking;

import core.LifecycleListener;

/**
 * Follows the agent's life: started with its services, stopped, and its queue drained.
 */
public interface MaskingListener extends LifecycleListener {
}
