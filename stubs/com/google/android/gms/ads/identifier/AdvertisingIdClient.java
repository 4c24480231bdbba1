// Stand-in for Google Play services' AdvertisingIdClient (Play services is not on this machine): one random
// advertising id per install, kept in the app's SharedPreferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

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
    }

    public static synchronized Info getAdvertisingIdInfo(Context aContext)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences lPrefs = aContext.getSharedPreferences("gms_adid", Context.MODE_PRIVATE);
        String lId = lPrefs.getString("adid", null);
        if (lId == null) {
            lId = UUID.randomUUID().toString();
            lPrefs.edit().putString("adid", lId).apply();
        }
        return new Info(lId);
    }
}
