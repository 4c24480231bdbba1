// Stand-in for Google Play services' AdvertisingIdClient (Play services is not on this machine): one random
// advertising id per install, kept in the app's SharedPreferences, while the Play services app is installed.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static final class Info {
        private final String mId;

        public Info(String aId) {
            mId = aId;
        }

        public String getId() {
            return mId;
        }

        // Asked for by the analytics SDKs along with the id.
        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }

    public static synchronized Info getAdvertisingIdInfo(Context aContext)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (!GoogleApiAvailability.isInstalled(aContext)) throw new GooglePlayServicesNotAvailableException();
        SharedPreferences lPrefs = aContext.getSharedPreferences("gms_adid", Context.MODE_PRIVATE);
        String lId = lPrefs.getString("adid", null);
        if (lId == null) {
            lId = UUID.randomUUID().toString();
            lPrefs.edit().putString("adid", lId).apply();
        }
        return new Info(lId);
    }
}
