package app.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputType;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import java.util.Arrays;
import java.util.Collection;

import app.function.ViewPredicate;
import app.view.MaskableView;

/**
 * Reads the properties that masking rules match views by.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * True when some of the view lies inside the rect on the screen.
     */
    public static boolean isVisibleWithin(View view, Rect bounds) {
        return Rect.intersects(getBoundsOnScreen(view), bounds);
    }

    /**
     * True when the view is one of the masked views or lies inside one.
     */
    public static boolean isExcluded(View view, Collection<MaskableView> masked) {
        if (masked == null) {
            return false;
        }
        for (MaskableView each : masked) {
            for (View parent = view; parent != null; parent = getParentView(parent)) {
                if (parent == each.view) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Rect getBoundsOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * The part of the view that is shown, in window coordinates; empty when none is.
     */
    public static Rect getVisibleRect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    public static int hash(char[] text) {
        return Arrays.hashCode(text);
    }

    /**
     * The view's parent when that is a view, else null.
     */
    public static View getParentView(View view) {
        ViewParent parent = view != null ? view.getParent() : null;
        return parent instanceof View ? (View) parent : null;
    }

    /**
     * The view itself or the nearest of up to levels ancestors that passes, else null.
     */
    public static View findMatchingView(View view, int levels, ViewPredicate<View> predicate) {
        for (int level = 0; view != null && level <= levels; level++, view = getParentView(view)) {
            if (predicate.test(view)) {
                return view;
            }
        }
        return null;
    }

    public static String asString(CharSequence text) {
        return text == null ? null : text.toString();
    }

    /**
     * -1 (View.NO_ID) when the view has no id.
     */
    public static int getViewId(View view) {
        return view.getId();
    }

    public static String getIdName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * An id name ("login" or "android:id/text1") as the app's resources resolve it; -1 when none.
     */
    public static int resolveId(Context context, String idName) {
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        return id == 0 ? -1 : id;
    }

    public static String describe(View view) {
        return view == null ? "null" : view.getClass().getSimpleName() + "#" + view.getId();
    }

    /**
     * The name that a layout would give the input type, such as "textPassword"; null for none.
     */
    public static String inputTypeName(int inputType) {
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        switch (inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_TEXT:
                switch (variation) {
                    case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                        return "textPassword";
                    case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                        return "textVisiblePassword";
                    case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                        return "textWebPassword";
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                        return "textEmailAddress";
                    default:
                        return "text";
                }
            case InputType.TYPE_CLASS_NUMBER:
                return variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD ? "numberPassword" : "number";
            case InputType.TYPE_CLASS_PHONE:
                return "phone";
            case InputType.TYPE_CLASS_DATETIME:
                return "datetime";
            default:
                return null;
        }
    }

    /**
     * The window's root view; null without a window.
     */
    public static View getRootView(Window window) {
        return window == null ? null : window.getDecorView().getRootView();
    }
}
