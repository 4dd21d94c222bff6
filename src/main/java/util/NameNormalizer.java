package util;

import java.util.Locale;

/**
 * Screen names are matched without regard to case or surrounding spaces.
 */
public final class NameNormalizer {

    private NameNormalizer() {
    }

    public static String normalize(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }
}
