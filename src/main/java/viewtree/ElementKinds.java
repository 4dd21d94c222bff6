package viewtree;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import activity.ActivityLookup;
import bridge.EventBridge;

/**
 * Tracks what a shown activity holds: the touches and keys of its window (and of its dialogs'
 * windows) and, when supported, its fragments. It works on the UI thread.
 */
public class ElementKinds {
    public final EventBridge bridge;
    public final ActivityLookup uiThread;
    public final FragmentConfig fragmentConfig;
    public final boolean fragmentsSupported;
    public final boolean androidXSupported;
    public final Set<Window> windows = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public ElementKinds(EventBridge bridge, ActivityLookup uiThread, FragmentConfig fragmentConfig,
            Boolean fragmentsSupported, boolean androidXSupported) {
        this.bridge = bridge;
        this.uiThread = uiThread;
        this.fragmentConfig = fragmentConfig;
        this.fragmentsSupported = Boolean.TRUE.equals(fragmentsSupported);
        this.androidXSupported = androidXSupported;
    }

    public void track(Activity activity, String screen, FragmentRegistry fragments) {
        uiThread.runOnUiThread(() -> {
            trackWindow(activity.getWindow());
            if (fragmentsSupported && fragmentConfig.trackFragments) {
                trackFragments(activity.getFragmentManager(), screen, fragments);
            }
        });
    }

    /**
     * Shows the touches and keys of the window, an activity's or a dialog's, to the bridge, once;
     * a window that an earlier tracker still forwards is taken over.
     */
    public void trackWindow(Window window) {
        TouchForwarder forwarder = forwarderOf(window);
        if (forwarder == null || forwarder.owner() != this) {
            window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                    new Class<?>[] {Window.Callback.class}, new TouchForwarder(ownerOf(window), window)));
            windows.add(window);
        }
    }

    /**
     * The windows tracked get their own callbacks back, on the UI thread: a stopped session hears no
     * touch, and the next one tracks them again.
     */
    public void release() {
        uiThread.runOnUiThread(() -> {
            for (Window window : new ArrayList<>(windows)) {
                TouchForwarder forwarder = forwarderOf(window);
                if (forwarder != null && forwarder.owner() == this) {
                    window.setCallback(forwarder.original);
                }
            }
            windows.clear();
        });
    }

    /**
     * What the window belongs to, its Activity or Dialog: the window's callback, or the one that
     * a TouchForwarder forwards to.
     */
    public static Window.Callback ownerOf(Window window) {
        TouchForwarder forwarder = forwarderOf(window);
        return forwarder != null ? forwarder.original : window.getCallback();
    }

    /**
     * The TouchForwarder that the window's callback is, or null.
     */
    static TouchForwarder forwarderOf(Window window) {
        Window.Callback callback = window.getCallback();
        return callback != null && Proxy.isProxyClass(callback.getClass())
                && Proxy.getInvocationHandler(callback) instanceof TouchForwarder
                ? (TouchForwarder) Proxy.getInvocationHandler(callback) : null;
    }

    void trackFragments(FragmentManager manager, String screen, FragmentRegistry fragments) {
        FragmentManager.FragmentLifecycleCallbacks callbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
                fragmentConfig.onFragmentShown(fragment.getView());
                bridge.onFragmentResumed(fragment);
            }
        };
        manager.registerFragmentLifecycleCallbacks(callbacks, true);
        fragments.add(screen, () -> manager.unregisterFragmentLifecycleCallbacks(callbacks));
    }

    public void onOrientationChanged(int orientation) {
        bridge.onOrientationChanged(orientation);
    }

    /**
     * The window's own callback, with each touch shown to the bridge first.
     */
    public class TouchForwarder implements InvocationHandler {
        public final Window.Callback original;
        public final Window window;

        public TouchForwarder(Window.Callback original, Window window) {
            this.original = original;
            this.window = window;
        }

        ElementKinds owner() {
            return ElementKinds.this;
        }

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
            if ("dispatchTouchEvent".equals(method.getName()) && args[0] instanceof MotionEvent) {
                bridge.onTouch((MotionEvent) args[0], window.getDecorView());
            } else if ("dispatchKeyEvent".equals(method.getName()) && args[0] instanceof KeyEvent) {
                bridge.onKey((KeyEvent) args[0]);
            }
            try {
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
