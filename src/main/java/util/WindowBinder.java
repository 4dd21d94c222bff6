package util;

import app.windowing.PermissionChecker;

/**
 * Holds the permission checker that window code asks.
 */
public final class WindowBinder {
    public static volatile PermissionChecker permissionChecker;

    private WindowBinder() {
    }

    public static void bind(PermissionChecker checker) {
        permissionChecker = checker;
    }
}
