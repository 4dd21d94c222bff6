/*
 * Wraps a StringBuilder seeded with a start text; each append adds a part and returns the same
 * builder so calls chain, and toString gives the text so far.
 */
package app.core;

/**
 * Builds a text by appending parts, as in toString methods.
 */
public final class TextBuilder {

    private final StringBuilder text;

    private TextBuilder(String start) {
        text = new StringBuilder(start);
    }

    public static TextBuilder start(String text) {
        return new TextBuilder(text);
    }

    public TextBuilder append(Object part) {
        text.append(part);
        return this;
    }

    public TextBuilder append(char part) {
        text.append(part);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
