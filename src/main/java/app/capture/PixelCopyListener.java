/*
 * Handles the end of a pixel copy started by BitmapCaptureCallback. It logs the status name, then
 * handleResult lays the copy on the page with masks taken from the tree and, when asked, reports
 * success or failure to the result callback. For a swipe, or when there was no tree, it then
 * requests a fresh tree. Through CopyResultCallback that request runs handleResult again, this
 * time with notify on.
 */
package app.capture;

import android.graphics.Rect;
import android.view.PixelCopy;

import app.tracking.types.GestureType;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final BitmapCaptureCallback bitmapCallback;

    public PixelCopyListener(BitmapCaptureCallback callback) {
        this.bitmapCallback = callback;
    }

    /**
     * Lets CopyResultCallback call the private handleResult.
     */
    public static void dispatch(PixelCopyListener self, int copyResult, String message, boolean notify) {
        self.handleResult(copyResult, message, notify);
    }

    /**
     * The copy is laid on the page, and masks are computed and applied, even when the copy failed;
     * notify only decides whether the callback hears about it.
     */
    private void handleResult(final int copyResult, String message, boolean notify) {
        Map tree = bitmapCallback.jsonTree;

        if (tree != null) {
            Collection rects = FlutterTreeRecorder.collectNodes(bitmapCallback.recorder, bitmapCallback.context, tree, bitmapCallback.widthRatio, bitmapCallback.heightRatio);
            bitmapCallback.page.applyMasks(rects);
            // The same rects are also stored on the context along with being painted.
            bitmapCallback.context.setMaskRects(rects);
        } else {
            // With no tree to mask it by, the copy still goes in its place on the page.
            bitmapCallback.page.applyMasks(Collections.<Rect>emptyList());
        }

        if (bitmapCallback.callback != null && notify) {
            Exception ex;
            if (copyResult == PixelCopy.SUCCESS) {
                ex = null;
            } else {
                // The message is the status name, for example "ERROR_TIMEOUT".
                ex = new Exception("Failed pixel copy with error: " + message);
            }

            bitmapCallback.callback.onResult(null, copyResult == PixelCopy.SUCCESS, ex);
        }
    }

    @Override
    public void onPixelCopyFinished(final int copyResult) {

        String status = FlutterTreeRecorder.describeStatus(bitmapCallback.recorder, copyResult);
        FlutterTreeRecorder.getLogger().log('d', "onPixelCopyResult %s", status);

        // For a swipe, notify is false, so the callback first hears about this copy from the
        // follow-up pass.
        handleResult(copyResult, status, !(bitmapCallback.context.getGestureType() == GestureType.Swipe));
        if (bitmapCallback.jsonTree == null || bitmapCallback.context.getGestureType() == GestureType.Swipe) {
            // The follow-up reuses this copy's code and status rather than copying again.
            FlutterTreeRecorder.requestTree(bitmapCallback.recorder, new CopyResultCallback(this, copyResult, status),bitmapCallback.context);
        }
    }
}
