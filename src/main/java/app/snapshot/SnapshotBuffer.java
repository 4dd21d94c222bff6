package app.snapshot;

import android.graphics.Bitmap;

/**
 * What one snapshot is drawn at: the scale that divides the screen size, and the pixel format of
 * the bitmap that the event keeps.
 */
public class SnapshotBuffer {

    public final int scaleFactor;
    public final Bitmap.Config outputSpec;

    public SnapshotBuffer(int scaleFactor, Bitmap.Config outputSpec) {
        this.scaleFactor = scaleFactor;
        this.outputSpec = outputSpec;
    }

    public int getScaleFactor() {
        return scaleFactor;
    }

    public Bitmap.Config getOutputSpec() {
        return outputSpec;
    }
}
