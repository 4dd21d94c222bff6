package shoshana;

import android.graphics.Point;
import android.view.View;

import core.EngineCallback;

/**
 * The host's masking engine (service 30). Each request is answered with a ShoshanaResult.
 */
public interface ShoshanaEngine {

    /**
     * The rects to mask on the whole screen.
     */
    void fetchRects(EngineCallback callback);

    /**
     * The rendered tree of the view, and its frame when the view is a web view.
     */
    void fetchTree(View view, EngineCallback callback);

    /**
     * The rendered tree at a point of the screen.
     */
    void fetchTreeAt(Point point, View view, EngineCallback callback);
}
