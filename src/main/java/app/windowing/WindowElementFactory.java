package app.windowing;

import android.view.View;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;

import java.util.ArrayList;
import java.util.List;

import activity.ActivityLookup;
import app.capture.FlutterTreeRecorder;
import app.capture.ShoshanaMasker;
import app.elements.DrawableElement;
import app.elements.ViewElement;

/**
 * Makes the drawable elements of the app's shown windows; a window above the activity's base
 * window (a dialog, a popup) floats. The window that shows the Flutter engine's view (service 29)
 * is recorded by a FlutterTreeRecorder; with a Shoshana engine (service 30), the others are
 * masked by a ShoshanaMasker. The class names are the host's view classes, as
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
        FlutterTreeRecorder recorder = services.findViewById(29) != null ? new FlutterTreeRecorder(services) : null;
        View flutterView = recorder != null ? recorder.getFlutterView() : null;
        ShoshanaMasker masker = services.findViewById(30) != null ? new ShoshanaMasker(services) : null;
        for (View root : getShownWindows()) {
            boolean floating = !(root.getLayoutParams() instanceof WindowManager.LayoutParams)
                    || ((WindowManager.LayoutParams) root.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            boolean flutter = flutterView != null && flutterView.getRootView() == root;
            elements.add(new ViewElement(root, floating, flutter ? recorder : null, flutter ? null : masker));
        }
        return elements;
    }

    /**
     * The root views of the app's shown windows, bottom first.
     */
    public List<View> getShownWindows() {
        List<View> roots = new ArrayList<>();
        for (View root : WindowInspector.getGlobalWindowViews()) {
            if (root.isShown()) {
                roots.add(root);
            }
        }
        return roots;
    }
}
