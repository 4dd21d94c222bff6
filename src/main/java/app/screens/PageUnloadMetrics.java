package app.screens;

/**
 * How long a screen was shown before it was left.
 */
public class PageUnloadMetrics {

    public final long durationMillis;

    public PageUnloadMetrics(long durationMillis) {
        this.durationMillis = durationMillis;
    }
}
