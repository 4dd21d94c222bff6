package util;

import config.Config;

/**
 * Reads the masking modes and mask strategies that the configuration gives as numbers.
 */
public final class Hasher {

    private static final Hasher INSTANCE = new Hasher();

    private Hasher() {
    }

    public static Hasher getInstance() {
        return INSTANCE;
    }

    /**
     * The section's own "mode"; 2, the default screen's starting mode, when it has none.
     */
    public int parseDefaultMode(Config section) {
        return parseMode(String.valueOf(section.toMap().get("mode")), 2);
    }

    /**
     * A value that is not a number (such as "null" for a missing one) gives defaultMode.
     */
    public int parseMode(String value, int defaultMode) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultMode;
        }
    }

    public int parseMaskStrategy(String value) {
        return parseMode(value, 0);
    }
}
