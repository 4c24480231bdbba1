// Stand-in for Google Play services' GoogleApiAvailability (Play services is not on this machine): the
// stand-in services count as present when the Play services app (package com.google.android.gms) is installed.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context aContext) {
        return isInstalled(aContext) ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    public static boolean isInstalled(Context aContext) {
        try {
            aContext.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
