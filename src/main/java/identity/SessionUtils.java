package identity;

import android.content.Context;

import device.DisplayInfo;

/**
 * The device display of a context, and what a new session starts afresh.
 */
public final class SessionUtils {
    private SessionUtils() {
    }

    public static DisplayInfo getDisplayInfo(Context context) {
        return new DisplayInfo(context);
    }

    /**
     * A snapshot asked for in the previous session is not taken in the new one.
     */
    public static void resetSession(Context context) {
        getDisplayInfo(context).setSnapshotPending(false);
    }
}
