package app.windowing;

import android.view.View;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;

import java.util.ArrayList;
import java.util.List;

import activity.ActivityLookup;
import app.elements.DrawableElement;
import app.elements.ViewElement;

/**
 * Makes the drawable elements of the app's shown windows; a window above the activity's base
 * window (a dialog, a popup) floats. The class names are the host's view classes, as
 * SessionAgent sets them.
 */
public class WindowElementFactory {
    public static String hostClassName;
    public static String rootClassName;
    public static String containerClassName;
    public static String contentClassName;
    public static String itemClassName;
    public static String wrapperClassName;
    public static String componentActivityClass;
    public static String composeViewClass;
    public static String appCompatActivityClass;

    public final ActivityLookup uiThread;
    public final ViewLookup services;

    public WindowElementFactory(ActivityLookup uiThread, ViewLookup services) {
        this.uiThread = uiThread;
        this.services = services;
    }

    public List<DrawableElement> createElements() {
        List<DrawableElement> elements = new ArrayList<>();
        for (View root : WindowInspector.getGlobalWindowViews()) {
            if (!root.isShown()) {
                continue;
            }
            boolean floating = !(root.getLayoutParams() instanceof WindowManager.LayoutParams)
                    || ((WindowManager.LayoutParams) root.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            elements.add(new ViewElement(root, floating));
        }
        return elements;
    }
}
