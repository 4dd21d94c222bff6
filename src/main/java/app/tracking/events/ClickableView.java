package app.tracking.events;

import android.graphics.Rect;

/**
 * A view that a click would reach, with its selector and its bounds on the screen in dp.
 */
public class ClickableView {

    public final String selector;
    public final String className;
    public final Rect bounds;

    public ClickableView(String selector, String className, Rect bounds) {
        this.selector = selector;
        this.className = className;
        this.bounds = bounds;
    }

    @Override
    public String toString() {
        return "ClickableView{" + selector + ", " + className + ", " + bounds + '}';
    }
}
