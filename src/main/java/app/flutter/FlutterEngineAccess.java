package app.flutter;

import android.view.View;

import agent.core.MethodResult;

/**
 * Reaches the Flutter engine that the host app runs.
 */
public interface FlutterEngineAccess {
    View getFlutterView();

    /**
     * Asks the Flutter side for its render tree; the answer, a map, comes to the result.
     */
    void requestRenderTree(MethodResult result);
}
