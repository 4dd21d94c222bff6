/*
 * Works as a tree visitor adapter: the walker calls visit once per view, each clickable view that
 * qualifies is appended to this collector's list, and collect hands that list out once the walk is
 * done.
 */
package app.selectors;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.masking.MaskingHandler;
import app.masking.ScreenRules;
import app.tracking.events.ClickableView;
import app.views.ViewUtils;
import traversal.TreeVisitor;

/**
 * Collects the visible clickable views of a tree, with their bounds in dp. Hidden views and views
 * that the screen's rules exclude are skipped with their children.
 */
public class ClickableViewCollector extends TreeVisitor.ViewNodeAdapter {

    public final MaskingHandler maskingHandler;
    public final DisplayMetrics displayMetrics;
    public final SelectorSettings selectorSettings;
    public final ScreenRules screenRules;
    public final List<ClickableView> clickableViews = new ArrayList<>();

    public ClickableViewCollector(MaskingHandler maskingHandler, DisplayMetrics displayMetrics,
                                  SelectorSettings selectorSettings, ScreenRules screenRules) {
        this.maskingHandler = maskingHandler;
        this.displayMetrics = displayMetrics;
        this.selectorSettings = selectorSettings;
        this.screenRules = screenRules;
    }

    @Override
    public SelectorSettings getSelectorSettings() {
        return selectorSettings;
    }

    @Override
    public TreeVisitor.VisitResult visit(String absoluteSelector, String relativeSelector, View view) {
        // A hidden view and a view whose style is excluded both stop the walk below them, so
        // clickable children of such views are never listed.
        if (view.getVisibility() != View.VISIBLE || screenRules.getStyle(view, absoluteSelector, true).isExcluded()) {
            return TreeVisitor.VisitResult.IgnoreChildren;
        }
        // A visible view that is not clickable is not listed, but its children are still visited.
        if (view.isClickable()) {
            Rect bounds = new Rect();
            // Views outside the visible screen are kept with their full bounds only when the
            // masking settings include that fallback.
            if (!view.getGlobalVisibleRect(bounds)) {
                // Without the fallback, a clickable view with no visible part is left out, while
                // its children are still visited.
                if (!maskingHandler.isVisibleBoundsFallbackIncluded()) {
                    return TreeVisitor.VisitResult.Continue;
                }
                bounds = ViewUtils.getBoundsOnScreen(view);
            }
            // Pixels become dp by dividing each edge by the density and rounding; at density 2.5,
            // a left edge of 101 px becomes 40.4 and is stored as 40.
            float density = displayMetrics.density;
            clickableViews.add(new ClickableView(absoluteSelector, view.getClass().getName(),
                    new Rect(Math.round(bounds.left / density), Math.round(bounds.top / density),
                            Math.round(bounds.right / density), Math.round(bounds.bottom / density))));
        }
        return TreeVisitor.VisitResult.Continue;
    }

    /**
     * Returns the collector's own list, not a copy, so later visits change what the caller holds.
     */
    public Collection<ClickableView> collect() {
        return clickableViews;
    }
}
