package app.elements;

import android.graphics.Rect;
import android.view.View;

import app.capture.PainterFactory;
import app.common.ResultCallback;
import app.tracking.events.EventContext;

/**
 * A window, or another drawable part of the screen, that snapshots draw.
 */
public interface DrawableElement {

    /**
     * The name of what hosts the element, such as its activity's class.
     */
    String getTypeName();

    View getView();

    boolean isVisible();

    /**
     * True for windows that float over the activity, such as dialogs and popups.
     */
    boolean isFloat();

    boolean isAsyncDrawing();

    /**
     * The element's rectangle on the screen.
     */
    Rect getBounds();

    void draw(PainterFactory.FlutterRenderSurface painter, EventContext event);

    /**
     * Draws, and reports to the callback when the drawing is done.
     */
    void drawAsync(PainterFactory.FlutterRenderSurface painter, EventContext event, ResultCallback<View> callback);
}
