// Stand-in for the Chartboost ads SDK (not served from Maven Central): start and lifecycle calls are kept as state.
package com.chartboost.sdk;

import android.app.Activity;

import id.co.raltatec.android.common.NLog;

public class Chartboost {
    private static final String KTag = "Chartboost";

    public static String sAppId;
    /** The activity Chartboost is attached to, and the last lifecycle call it got ("onStart", ...). */
    public static Activity sActivity;
    public static String sLifecycleState;

    public static void startWithAppId(Activity aActivity, String aAppId, String aAppSignature) {
        sAppId = aAppId;
        setState(aActivity, "started");
    }

    public static void onStart(Activity aActivity) {
        setState(aActivity, "onStart");
    }

    public static void onResume(Activity aActivity) {
        setState(aActivity, "onResume");
    }

    public static void onPause(Activity aActivity) {
        setState(aActivity, "onPause");
    }

    public static void onStop(Activity aActivity) {
        setState(aActivity, "onStop");
    }

    public static void onDestroy(Activity aActivity) {
        setState(null, "onDestroy");
    }

    private static void setState(Activity aActivity, String aState) {
        sActivity = aActivity;
        sLifecycleState = aState;
        NLog.d(KTag, aState + " appId=" + sAppId);
    }
}
