/*
 * Reads the running package's version code and name from the PackageManager; when the package
 * can't be found, the code falls back to 0 and the name to an empty string, so callers never get
 * an exception.
 */
package id.co.raltatec.android.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The running application's version.
 */
public class NAppUtils {

    private static PackageInfo packageInfo(Context aContext) {
        try {
            return aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int GetVersionCode(Context aContext) {
        PackageInfo info = packageInfo(aContext);
        return info == null ? 0 : info.versionCode;
    }

    public static String GetVersionName(Context aContext) {
        PackageInfo info = packageInfo(aContext);
        return info == null ? "" : info.versionName;
    }
}
