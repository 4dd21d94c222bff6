package bridge;

import android.app.Fragment;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.eventbus.EventParams;
import app.gestures.GestureDetector;
import app.gestures.PointList;
import app.tracking.events.EventTracker;
import app.tracking.types.GestureType;

/**
 * The gesture detector of the tracked windows: a touch that stays within the touch slop is a tap
 * (a long press past the long-press timeout), one that moves is a swipe, one that the platform's
 * scale detector saw pinch out or in is a ZoomIn or ZoomOut, all on the deepest shown view under
 * where it began; back and menu keys, shown fragments and orientation changes go
 * to the event tracker too.
 */
public class EventBridge implements GestureDetector {
    public final EventTracker tracker;
    public float downX;
    public float downY;
    public long downTime;
    public GestureType zoom;
    public ScaleGestureDetector scaleDetector;

    public EventBridge(EventTracker tracker) {
        this.tracker = tracker;
    }

    public void onTouch(MotionEvent event, View root) {
        if (scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(root.getContext().getApplicationContext(),
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public void onScaleEnd(ScaleGestureDetector detector) {
                            zoom = detector.getScaleFactor() > 1 ? GestureType.ZoomIn : GestureType.ZoomOut;
                        }
                    });
        }
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            downTime = event.getEventTime();
            zoom = null;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float x = event.getRawX();
            float y = event.getRawY();
            View target = findTarget(root, (int) downX, (int) downY);
            if (zoom == null && Math.hypot(x - downX, y - downY) <= ViewConfiguration.get(root.getContext()).getScaledTouchSlop()) {
                GestureType type = event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()
                        ? GestureType.LongPress : GestureType.Tap;
                tracker.onTouchEvent(this, point(x, y), type, target);
            } else {
                tracker.onSwipeEvent(this, point(downX, downY), point(x, y), zoom != null ? zoom : GestureType.Swipe, target);
            }
        }
    }

    static PointList point(float x, float y) {
        return new PointList(Collections.singletonList(new PointF(x, y)));
    }

    public void onKey(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            tracker.onBackKeyClicked(this);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            tracker.onMenuKeyClicked(this);
        }
    }

    /**
     * The deepest shown view whose screen rectangle holds the point, the topmost child first.
     */
    static View findTarget(View view, int x, int y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                Rect bounds = new Rect();
                if (child.isShown() && child.getGlobalVisibleRect(bounds) && bounds.contains(x, y)) {
                    return findTarget(child, x, y);
                }
            }
        }
        return view;
    }

    /**
     * A fragment of the platform's own packages is a system component.
     */
    public void onFragmentResumed(Fragment fragment) {
        String key = fragment.getClass().getSimpleName();
        Map<String, Object> values = new HashMap<>();
        values.put("view", fragment.getView());
        values.put("targetView", fragment.getView());
        values.put("isSystemComponent", fragment.getClass().getName().startsWith("android."));
        tracker.onFragmentEvent(key, new EventParams(key, values));
    }

    public void onOrientationChanged(int orientation) {
        tracker.onOrientationChanged(this, orientation);
    }
}
