package app.selectors;

import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;

import agent.core.MaskStyle;
import app.masking.ScreenRules;
import app.view.MaskableView;
import app.views.ViewUtils;
import traversal.TreeVisitor;

/**
 * Finds the views that a screen's rules mask. A masked view covers its children, so they are not
 * visited.
 */
public class MaskBuilder {

    public final TreeVisitor<View> walker;
    public final SelectorSettings selectorSettings = new SelectorSettings();

    public MaskBuilder(TreeVisitor<View> walker) {
        this.walker = walker;
    }

    /**
     * The masked views of a window, for the event's session and session state.
     */
    public Collection<MaskableView> build(ScreenRules rules, View window, String sessionId, int sessionStateHash) {
        return collect(rules, window, false, false);
    }

    /**
     * Every masked view of an element, whose rects and texts the snapshot keeps.
     */
    public Collection<MaskableView> collectMaskedViews(ScreenRules rules, View root, boolean isFloat, int elementHash) {
        return collect(rules, root, false, false);
    }

    /**
     * The masked texts that no rect covers: views masked only in their text, and under a mask
     * strategy other than 0 every masked view with text.
     */
    public Collection<MaskableView> collectMasks(ScreenRules rules, View root, boolean isFloat) {
        return collect(rules, root, true, rules.getMaskType() == 0);
    }

    /**
     * Every masked text, for the textual masking mode.
     */
    public Collection<MaskableView> collectTextMasks(ScreenRules rules, View root, boolean isFloat) {
        return collect(rules, root, true, false);
    }

    public final Collection<MaskableView> collect(final ScreenRules rules, View root, final boolean withText, final boolean textOnly) {
        final Collection<MaskableView> found = new ArrayList<>();
        walker.visit(root, new TreeVisitor.ViewNodeAdapter() {
            @Override
            public TreeVisitor.VisitResult visit(String absoluteSelector, String relativeSelector, View view) {
                if (view.getVisibility() != View.VISIBLE) {
                    return TreeVisitor.VisitResult.IgnoreChildren;
                }
                MaskStyle style = rules.getStyle(view, absoluteSelector, true);
                if (!style.isMasked()) {
                    return TreeVisitor.VisitResult.Continue;
                }
                MaskableView masked = new MaskableView(view, style, ViewUtils.getBoundsOnScreen(view));
                if ((!withText || !TextUtils.isEmpty(masked.getText())) && (!textOnly || style.isTextOnly())) {
                    found.add(masked);
                }
                return TreeVisitor.VisitResult.IgnoreChildren;
            }

            @Override
            public SelectorSettings getSelectorSettings() {
                return selectorSettings;
            }
        });
        return found;
    }
}
