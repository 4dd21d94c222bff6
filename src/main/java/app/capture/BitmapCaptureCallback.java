/*
 * Starts the asynchronous pixel copy of a Flutter surface into the bitmap that a page hands over
 * for it. The fields carry everything the copy's completion needs: the recorder, the context, the
 * tree, the scale ratios, the page and the result callback. A PixelCopyListener built from this
 * object reads those fields once the copy ends. FlutterTreeRecorder.captureFrame creates this
 * object and passes it to the page's captureBitmap.
 */
package app.capture;

import android.graphics.Bitmap;
import android.view.SurfaceView;

import app.common.BitmapConsumer;
import app.common.ResultCallback;
import app.tracking.events.EventContext;

import java.util.Map;

class BitmapCaptureCallback implements BitmapConsumer<Bitmap, Void> {
    public final FlutterTreeRecorder recorder;
    public final SurfaceView surface;
    public final EventContext context;
    public final Map jsonTree;
    /**
     * Scale from tree coordinates to bitmap pixels; captureFrame passes the same value for both
     * width and height.
     */
    public final float widthRatio;
    public final float heightRatio;
    public final PainterFactory.FlutterRenderSurface page;
    public final ResultCallback callback;

    public BitmapCaptureCallback(FlutterTreeRecorder recorder, SurfaceView surface, EventContext eventContext, Map jsonTree, float widthRatio, float heightRatio, PainterFactory.FlutterRenderSurface page, ResultCallback callback) {
        this.recorder = recorder;
        this.surface = surface;
        this.context = eventContext;
        this.jsonTree = jsonTree;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        this.page = page;
        this.callback = callback;
    }

    @Override
    public Void map(Bitmap bitmap) {
        // Copies the surface into the bitmap for its place on the page. The result is delivered
        // on the recorder's handler, which captureFrame creates before this runs.
        FlutterTreeRecorder.getSurfaceCopier(recorder).requestPixelCopy(surface, bitmap, new PixelCopyListener(this), FlutterTreeRecorder.getHandler(recorder));
        return null;
    }
}
