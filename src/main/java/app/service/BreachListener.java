package app.service;

/**
 * Told when the service reports a security breach.
 */
public interface BreachListener {

    void onSecurityViolation();
}
