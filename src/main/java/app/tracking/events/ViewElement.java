package app.tracking.events;

import android.graphics.Rect;
import android.view.View;

import app.views.ViewUtils;

/**
 * A visible view of the screen, recorded for masking information by its selectors, class and
 * bounds.
 */
public class ViewElement {

    public final String absoluteSelector;
    public final String relativeSelector;
    public final String className;
    public final Rect bounds;

    public ViewElement(View view, String absoluteSelector, String relativeSelector) {
        this.absoluteSelector = absoluteSelector;
        this.relativeSelector = relativeSelector;
        this.className = view.getClass().getSimpleName();
        this.bounds = ViewUtils.getBoundsOnScreen(view);
    }

    @Override
    public String toString() {
        return "ViewElement{" + absoluteSelector + ", " + className + ", " + bounds + '}';
    }
}
