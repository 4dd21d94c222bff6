package app.elements;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;

import app.capture.FlutterTreeRecorder;
import app.capture.PainterFactory;
import app.capture.ShoshanaMasker;
import app.common.ResultCallback;
import app.tracking.events.EventContext;
import app.views.ViewUtils;
import app.windowing.WindowType;
import viewtree.ElementKinds;

/**
 * A window's root view, drawn where it lies on the screen. The window of the Flutter surface is
 * copied by the tree recorder instead; with a Shoshana engine, a window is drawn and then masked
 * by its rects. Both finish asynchronously.
 */
public class ViewElement implements DrawableElement {

    public final View view;
    public final boolean floating;
    public final FlutterTreeRecorder recorder;
    public final ShoshanaMasker masker;

    public ViewElement(View view, boolean floating, FlutterTreeRecorder recorder, ShoshanaMasker masker) {
        this.view = view;
        this.floating = floating;
        this.recorder = recorder;
        this.masker = masker;
    }

    /**
     * The class of what the window belongs to, its Activity or Dialog; else the root view's.
     */
    @Override
    public String getTypeName() {
        Window window = WindowType.windowOf(view);
        Window.Callback owner = window != null ? ElementKinds.ownerOf(window) : null;
        return owner != null ? owner.getClass().getSimpleName() : view.getClass().getSimpleName();
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * The view holding the focus in this window, or null.
     */
    public View getFocusedView() {
        return view.findFocus();
    }

    @Override
    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE && view.getWidth() > 0 && view.getHeight() > 0;
    }

    @Override
    public boolean isFloat() {
        return floating;
    }

    @Override
    public boolean isAsyncDrawing() {
        return recorder != null || masker != null;
    }

    @Override
    public Rect getBounds() {
        return ViewUtils.getBoundsOnScreen(view);
    }

    @Override
    public void draw(PainterFactory.FlutterRenderSurface painter, EventContext event) {
        Canvas canvas = painter.getCanvas();
        Rect bounds = getBounds();
        int saved = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        view.draw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    public void drawAsync(PainterFactory.FlutterRenderSurface painter, EventContext event, ResultCallback<View> callback) {
        if (recorder != null) {
            recorder.recordSurface(painter, callback, event);
            return;
        }
        draw(painter, event);
        if (masker != null) {
            masker.requestShoshanable(painter, event, (rects, success, e) -> callback.onResult(view, success, e));
        } else {
            callback.onResult(view, true, null);
        }
    }

    @Override
    public String toString() {
        return "ViewElement{" + getTypeName() + ", float=" + floating + '}';
    }
}
