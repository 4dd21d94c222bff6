/*
 * Reads the host app's package name and version name once, in the constructor, from the Context
 * and its PackageManager.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The host app's package and version.
 */
public class AppInfoProvider {
    public final String packageName;
    public final String versionName;

    public AppInfoProvider(Context context) {
        this.packageName = context.getPackageName();
        String version = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // an app without package info has no version
        }
        // Stays null when the lookup throws NameNotFoundException, and toString then gives the
        // package name followed by "null".
        this.versionName = version;
    }

    @Override
    public String toString() {
        return packageName + " " + versionName;
    }
}
