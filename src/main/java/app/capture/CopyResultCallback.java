/*
 * Re-runs a PixelCopyListener's result handling once a follow-up tree request ends, using the
 * stored copy code and status text, and this time it notifies the callback. The map, flag and
 * exception it receives are ignored. Because recordTree's error path also ends in onResult, this
 * runs whether or not that request succeeded.
 */
package app.capture;

import java.util.Map;

class CopyResultCallback extends FlutterTreeRecorder.TreeResultCallback {

    public final PixelCopyListener listener;
    public final int resultCode;
    public final String message;

    public CopyResultCallback(PixelCopyListener listener, int resultCode, String message) {
        this.listener = listener;
        this.resultCode = resultCode;
        this.message = message;
    }

    @Override
    public void onResult(Map<String, Object> map, boolean success, Exception ex) {
        PixelCopyListener.dispatch(this.listener, this.resultCode, this.message, true);
    }
}
