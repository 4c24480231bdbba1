// Stand-in for Google Play services' GoogleApiAvailability (Play services is not on this machine): the
// stand-in services are always present, so they report SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context aContext) {
        return ConnectionResult.SUCCESS;
    }
}
