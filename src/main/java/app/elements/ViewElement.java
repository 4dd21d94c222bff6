package app.elements;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import app.capture.PainterFactory;
import app.common.ResultCallback;
import app.tracking.events.EventContext;
import app.views.ViewUtils;

/**
 * A window's root view, drawn synchronously where it lies on the screen.
 */
public class ViewElement implements DrawableElement {

    public final View view;
    public final boolean floating;

    public ViewElement(View view, boolean floating) {
        this.view = view;
        this.floating = floating;
    }

    @Override
    public String getTypeName() {
        Context context = view.getContext();
        while (context instanceof ContextWrapper && !(context instanceof android.app.Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context != null ? context.getClass().getSimpleName() : view.getClass().getSimpleName();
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
        return false;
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
        draw(painter, event);
        callback.onResult(view, true, null);
    }

    @Override
    public String toString() {
        return "ViewElement{" + getTypeName() + ", float=" + floating + '}';
    }
}
