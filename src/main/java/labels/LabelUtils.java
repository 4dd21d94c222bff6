package labels;

import android.text.TextUtils;

/**
 * Turns a view's name into the selector that masking rules name it by.
 */
public final class LabelUtils {

    private LabelUtils() {
    }

    /**
     * Null when there is no name, so the view has no selector to match.
     */
    public static String selectorFor(String viewName) {
        return TextUtils.isEmpty(viewName) ? null : viewName.trim();
    }
}
