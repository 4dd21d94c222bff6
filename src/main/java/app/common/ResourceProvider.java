package app.common;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;

/**
 * Copies what a surface shows into a bitmap (service 31).
 */
public class ResourceProvider {

    /**
     * The listener hears the copy's result on the handler's thread.
     */
    public void requestPixelCopy(SurfaceView source, Bitmap dest, PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
        PixelCopy.request(source, dest, listener, handler);
    }
}
