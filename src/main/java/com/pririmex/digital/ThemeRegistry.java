package com.pririmex.digital;

/**
 * Holds the theme that new themed elements take.
 */
class ThemeRegistry {
    private static ThemeRegistry instance = null;

    ColorTheme theme;

    static ThemeRegistry getInstance() {
        if (instance == null) {
            instance = new ThemeRegistry();
        }
        return instance;
    }
}
