package device;

import android.app.ActivityManager;
import android.content.Context;

/**
 * What the agent knows of the device it runs on.
 */
public class DisplayInfo {

    public final int performanceGrade;

    /**
     * A snapshot was asked for and not taken yet; shared by all instances.
     */
    public static volatile boolean snapshotPending;

    /**
     * The display's density rounded, at least 1: snapshots divide the screen by it.
     */
    public final int scale;

    public DisplayInfo(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        this.scale = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        this.performanceGrade = grade(manager.isLowRamDevice(), memory.totalMem,
                Runtime.getRuntime().availableProcessors());
    }

    /**
     * 1 for a low-end device (low RAM, under 2 GB or under 4 cores), 3 for 6 GB and 8 cores or
     * more, 2 in between.
     */
    static int grade(boolean lowRam, long totalMemory, int cores) {
        long gigabyte = 1L << 30;
        if (lowRam || totalMemory < 2 * gigabyte || cores < 4) {
            return 1;
        }
        return totalMemory >= 6 * gigabyte && cores >= 8 ? 3 : 2;
    }

    public int getScale() {
        return scale;
    }

    public int getPerformanceGrade() {
        return performanceGrade;
    }

    public void setSnapshotPending(boolean pending) {
        snapshotPending = pending;
    }
}
