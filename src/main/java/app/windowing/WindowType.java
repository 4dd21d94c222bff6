package app.windowing;

/**
 * Kinds of window an app shows.
 */
public interface WindowType {

    enum WindowKind {
        Activity,
        Dialog,
        Popup,
        FloatingWindow
    }
}
