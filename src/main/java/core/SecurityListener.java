package core;

import app.service.BreachListener;

/**
 * Told when the service finds a security violation.
 */
public interface SecurityListener extends BreachListener {
}
