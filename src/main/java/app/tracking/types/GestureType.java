package app.tracking.types;

/**
 * What the user or the system did to make an event.
 */
public enum GestureType {
    Tap,
    LongPress,
    Swipe,
    Scroll,
    ZoomIn,
    ZoomOut,
    Alert,
    SetText,
    Back,
    Background,
    NonNative,
    UnHandledException;

    /**
     * Taps and long presses land on one view, so they count as clicks.
     */
    public static boolean isClickable(GestureType type) {
        return type == Tap || type == LongPress;
    }
}
