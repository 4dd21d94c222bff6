package app.windowing;

/**
 * Whether the app holds a permission.
 */
public interface PermissionChecker {
    boolean isGranted(String permission);
}
