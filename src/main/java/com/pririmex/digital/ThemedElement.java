/*
 * An action with source, caption and alt text; its color theme is not a parameter but is read from
 * the ThemeRegistry singleton at construction.
 */
package com.pririmex.digital;

class ThemedElement extends Action {
    private String source;
    private String caption;
    private String altText;
    private ColorTheme theme;

    ThemedElement(String type, String linkA, String linkB, String source, String caption, String altText) {
        super(type, linkA, linkB);
        this.source = source;
        this.caption = caption;
        this.altText = altText;
        this.theme = ThemeRegistry.getInstance().theme;
    }
}
