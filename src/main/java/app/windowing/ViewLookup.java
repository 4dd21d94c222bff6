package app.windowing;

/**
 * Hands the agent's parts to each other by service number (3 settings, 6 context, 26 config
 * store, ...).
 */
public interface ViewLookup {

    <T> T findViewById(int serviceId);
}
