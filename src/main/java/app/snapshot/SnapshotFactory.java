package app.snapshot;

import android.graphics.Bitmap;

/**
 * Sizes snapshots: painters draw in full color, and the event keeps its own format.
 */
public class SnapshotFactory {

    public SnapshotBuffer createBuffer(int displayScale, Bitmap.Config outputSpec) {
        return new SnapshotBuffer(Math.max(1, displayScale), outputSpec != null ? outputSpec : Bitmap.Config.RGB_565);
    }

    public Bitmap.Config getPainterConfig() {
        return Bitmap.Config.ARGB_8888;
    }
}
