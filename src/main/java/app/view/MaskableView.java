package app.view;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import agent.core.MaskStyle;
import app.tracking.events.TextInfo;

/**
 * A view that the masking rules mask, with its bounds and text at the time it was found.
 */
public class MaskableView {

    public final View view;
    public final MaskStyle maskStyle;
    public final Rect bounds;
    public final String text;

    public MaskableView(View view, MaskStyle maskStyle, Rect bounds) {
        this.view = view;
        this.maskStyle = maskStyle;
        this.bounds = bounds;
        CharSequence viewText = view instanceof TextView ? ((TextView) view).getText() : null;
        this.text = viewText != null ? viewText.toString() : null;
    }

    public MaskStyle getMaskStyle() {
        return maskStyle;
    }

    public Rect getBounds() {
        return bounds;
    }

    public String getText() {
        return text;
    }

    /**
     * Where the masked text lies, without the text itself.
     */
    public TextInfo getTextInfo() {
        if (view instanceof TextView) {
            return TextInfo.fromView((TextView) view, null, bounds);
        }
        return new TextInfo(null, null, null, null, bounds, null, false);
    }

    /**
     * One view found from several windows counts once.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof MaskableView && ((MaskableView) other).view == view;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(view);
    }
}
