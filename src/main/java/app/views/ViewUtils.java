package app.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputType;
import android.view.View;

/**
 * Reads the properties that masking rules match views by.
 */
public final class ViewUtils {

    private ViewUtils() {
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
}
