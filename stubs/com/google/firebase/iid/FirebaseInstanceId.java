// Stand-in for Firebase's (old) FirebaseInstanceId (not served from Maven Central): one push token per
// install, made once and kept in the app's SharedPreferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        // Like Firebase (which starts from a content provider), no context is passed: the application is used.
        SharedPreferences lPrefs = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String lToken = lPrefs.getString("token", null);
        if (lToken == null) {
            lToken = UUID.randomUUID().toString().replace("-", "");
            lPrefs.edit().putString("token", lToken).apply();
        }
        return lToken;
    }

    public String getToken(String aSenderId, String aScope) {
        return getToken();
    }
}
