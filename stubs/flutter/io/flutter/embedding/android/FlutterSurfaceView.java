// Stand-in for the Flutter embedding's surface view, the view that the engine renders into.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

public class FlutterSurfaceView extends SurfaceView {

    public FlutterSurfaceView(Context context) {
        super(context);
    }
}
