/*
 * Returns a PermissionChecker that asks the given context on every isGranted call, so each answer
 * reflects the permission's current state.
 */
package app.windowing;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Makes the permission checker of a context.
 */
public final class PermissionCheckerFactory {
    private PermissionCheckerFactory() {
    }

    public static PermissionChecker create(Context context) {
        return permission -> context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
