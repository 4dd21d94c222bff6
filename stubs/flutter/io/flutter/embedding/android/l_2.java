// Stand-in for the Flutter embedding's surface view, the view that the engine renders into.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

public class l_2 extends SurfaceView {

    public l_2(Context context) {
        super(context);
    }
}
