package timing;

import clock.ClockProvider;

/**
 * Makes the agent's clock: the system's wall clock.
 */
public final class ClockFactory {
    private ClockFactory() {
    }

    public static ClockProvider create() {
        return System::currentTimeMillis;
    }
}
