package app.windowing;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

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

    /**
     * The kind of the window that the root view is the root of, by its layout's window type.
     */
    static WindowKind kindOf(View root) {
        int type = root.getLayoutParams() instanceof WindowManager.LayoutParams
                ? ((WindowManager.LayoutParams) root.getLayoutParams()).type : -1;
        if (type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
            return WindowKind.Activity;
        }
        if (type == WindowManager.LayoutParams.TYPE_APPLICATION) {
            return WindowKind.Dialog;
        }
        return type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
                ? WindowKind.Popup : WindowKind.FloatingWindow;
    }

    /**
     * The window whose root view this is, which the platform's root view of a window (its decor
     * view) holds; null for another root.
     */
    static Window windowOf(View root) {
        try {
            Field window = root.getClass().getDeclaredField("mWindow");
            window.setAccessible(true);
            return (Window) window.get(root);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }
}
