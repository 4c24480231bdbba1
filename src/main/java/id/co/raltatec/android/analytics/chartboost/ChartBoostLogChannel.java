/*
 * Connects the Chartboost SDK to the analytics channel framework. The constructor reads the app id
 * and signature from ChartBoostConfig and starts the SDK. Each of the five lifecycle overrides
 * runs the BaseChannel behaviour first, writes a debug line, then passes the same context to the
 * matching Chartboost callback. The five log overloads have empty bodies, so events routed to this
 * channel are not sent anywhere. Every SDK call casts the Context to Activity, so the channel must
 * be built and driven with an Activity.
 */
package id.co.raltatec.android.analytics.chartboost;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.chartboost.sdk.Chartboost;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.common.NLog;

import java.util.List;

public class ChartBoostLogChannel extends BaseChannel {
    public ChartBoostLogChannel(Context context, Bundle params) {
        super(context, params);
        String appId = ChartBoostConfig.getInstance(context).getAppId();
        String appSignature = ChartBoostConfig.getInstance(context).getAppSignature();
        // The context must be an Activity here; an application context makes this cast throw
        // ClassCastException before the SDK is started.
        Chartboost.startWithAppId((Activity) context, appId, appSignature);
    }

    @Override
    public void log(Context context, String event) {

    }

    @Override
    public void log(Context context, String event, Bundle params) {

    }

    @Override
    public void log(Context context, String event, double valueToSum) {

    }

    @Override
    public void log(Context context, String event, double valueToSum, Bundle params) {

    }

    @Override
    public void log(Context context, String event, double valueToSum, Bundle params, List<Bundle> items) {

    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        NLog.d("ChartBoostLogChannel", "onPause(context)");
        // super runs before the SDK call, so base-class pause handling has already happened even
        // if Chartboost throws.
        Chartboost.onPause((Activity)context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        NLog.d("ChartBoostLogChannel", "onResume(context)");
        Chartboost.onResume((Activity)context);
    }

    @Override
    public void onStart(Context context) {
        super.onStart(context);
        NLog.d("ChartBoostLogChannel", "onStart(context)");
        Chartboost.onStart((Activity)context);
    }

    @Override
    public void onStop(Context context) {
        super.onStop(context);
        NLog.d("ChartBoostLogChannel", "onStop(context)");
        Chartboost.onStop((Activity)context);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        NLog.d("ChartBoostLogChannel", "onDestroy(context)");
        Chartboost.onDestroy((Activity)context);
    }
}
