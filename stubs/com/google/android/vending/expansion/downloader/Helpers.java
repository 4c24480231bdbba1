// Stand-in for the APK expansion downloader library's Helpers (not served from Maven Central): names and
// checks expansion (.obb) files in the app's obb folder.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {

    public static String getExpansionAPKFileName(Context aContext, boolean aMainFile, int aVersionCode) {
        return (aMainFile ? "main." : "patch.") + aVersionCode + "." + aContext.getPackageName() + ".obb";
    }

    /** True when the file is in the obb folder with exactly aFileSize bytes; a mismatch is deleted when asked. */
    public static boolean doesFileExist(Context aContext, String aFileName, long aFileSize, boolean aDeleteFileOnMismatch) {
        File lFile = new File(aContext.getObbDir(), aFileName);
        if (lFile.exists()) {
            if (lFile.length() == aFileSize) {
                return true;
            }
            if (aDeleteFileOnMismatch) {
                lFile.delete();
            }
        }
        return false;
    }
}
