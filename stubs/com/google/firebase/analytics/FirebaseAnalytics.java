// Stand-in for Firebase Analytics (not served from Maven Central): events, user id and user properties are
// logged and kept in memory, not sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import id.co.raltatec.android.common.NLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final String KTag = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    public final List<Pair<String, Bundle>> mEvents = new ArrayList<>();
    public final Map<String, String> mUserProperties = new HashMap<>();
    public String mUserId;

    /**
     * Only a few of Firebase's event and parameter names are defined in this stub.
     */
    public static final class Event {
        public static final String LEVEL_UP = "level_up";
        public static final String SIGN_UP = "sign_up";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
        public static final String UNLOCK_ACHIEVEMENT = "unlock_achievement";
    }

    public static final class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String CURRENCY = "currency";
        public static final String LEVEL = "level";
        public static final String PRICE = "price";
        public static final String QUANTITY = "quantity";
        public static final String SEARCH_TERM = "search_term";
        public static final String SIGN_UP_METHOD = "sign_up_method";
        public static final String VALUE = "value";
    }

    public static synchronized FirebaseAnalytics getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void logEvent(String aName, Bundle aParams) {
        mEvents.add(new Pair<>(aName, aParams == null ? null : new Bundle(aParams)));
        NLog.d(KTag, "logEvent " + aName + " " + aParams);
    }

    public synchronized void setUserId(String aUserId) {
        mUserId = aUserId;
    }

    public synchronized void setUserProperty(String aName, String aValue) {
        // A null value is kept here as a null entry, whereas Firebase removes the property.
        mUserProperties.put(aName, aValue);
    }
}
