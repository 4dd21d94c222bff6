package clock;

/**
 * The time the agent stamps with.
 */
public interface ClockProvider {
    long now();
}
