/*
 * Forwards analytics calls to the Amplitude SDK singleton. The constructor configures the SDK from
 * AmplitudeConfig, and each log overload funnels into amplitudeLog. That method maps the event
 * name, turns params into a JSONObject, adds an optional numeric value under an event-specific
 * key, and for purchases also records revenue. User attributes become the Amplitude user id plus
 * user properties. If configuration fails, the constructor only logs, so this channel never
 * initialises Amplitude even though the object exists.
 */
package id.co.raltatec.android.analytics.amplitude;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Revenue;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.TEventParam;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.common.NLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AmplitudeLogChannel extends BaseChannel {
    private static final String TAG = "AmplitudeLogChannel";

    private Application mApplication;
    private Context mAppContext;

    public AmplitudeLogChannel(Application aApplication, Context appContext, Bundle initContext) {
        super(appContext, initContext);
        mApplication = aApplication;
        mAppContext = appContext;

        // An IllegalArgumentException from AmplitudeConfig, such as for a missing API key, ends
        // setup here before initialize runs. AmplitudeConfig caches itself, so the repeated
        // getInstance calls below read the manifest at most once.
        try {
            String apiKey = AmplitudeConfig.getInstance(mApplication).getApiKey();
            Amplitude.getInstance().initialize(mApplication, apiKey).enableForegroundTracking(mApplication);

            boolean enableLogging = AmplitudeConfig.getInstance(mApplication).getEnableLogging();
            Amplitude.getInstance().enableLogging(enableLogging);

            boolean trackSessionEvents = AmplitudeConfig.getInstance(mApplication).getTrackSessionEvents();
            Amplitude.getInstance().trackSessionEvents(trackSessionEvents);

            Amplitude.getInstance().useAdvertisingIdForDeviceId();
        }
        catch (IllegalArgumentException e) {
            NLog.e(TAG, String.format("Exception raised: %s", e.toString()));
            return;
        }
        NLog.d(TAG, "AmplitudeLogChannel initialization successful");
    }

    @Override
    public void setUserAttribute(Context context, Bundle bundle) {
        super.setUserAttribute(context, bundle);
        // Bundle.getLong gives 0 when USER_ID is absent, so the user id then becomes "0"; the
        // bundle must not be null.
        Amplitude.getInstance().setUserId(Long.toString(bundle.getLong(UserAttributes.USER_ID.toString())));
        JSONObject userProperties = new JSONObject();
        try {
            // Every entry, the user id included, is also copied into user properties; a
            // JSONException stops the copy, and the properties added so far are still sent.
            for (String key : bundle.keySet()) {
                userProperties.put(key, bundle.get(key));
            }
        }
        catch (JSONException e) {
            NLog.e(TAG, e.getMessage());
        }
        Amplitude.getInstance().setUserProperties(userProperties);
    }

    /**
     * Price comes from the KValue entry and is 0.0 when params are null or lack it; getQuantity
     * below follows the same rule with KNumItems.
     */
    private double getPrice(Bundle bundle) {
        return bundle != null && bundle.containsKey(TEventParam.KValue.toString()) ? bundle.getDouble(TEventParam.KValue.toString()) : 0.0;
    }

    private double getQuantity(Bundle bundle) {
        return bundle != null && bundle.containsKey(TEventParam.KNumItems.toString()) ? bundle.getDouble(TEventParam.KNumItems.toString()) : 0.0;
    }

    private void trackRevenue(String aProductId, double aPrice) {
        Amplitude.getInstance().logRevenueV2(new Revenue().setProductId(aProductId).setPrice(aPrice));
    }

    private void amplitudeLog(String aEvent, Bundle aParams, Double aValue) {
        String amplitudeEvent = mapEventName(aEvent);
        JSONObject object = new JSONObject();
        if (aParams != null) {
            object = mapBundleToJSONObject(aParams);
        }
        // A supplied value is stored under the key from mapComputedValueParam, falling back to
        // KValue. For example, KAddToCart with 3.0 puts 3.0 under KNumItems, replacing any entry
        // of that name copied from params. A JSONException here is dropped.
        if (aValue != null) {
            String param = mapComputedValueParam(aEvent);
            if (param == null) {
                param = TEventParam.KValue.toString(); // default value
            }
            try {
                object.put(param, aValue);
            } catch (JSONException e) { }
        }
        // With no value, %f receives null and prints "null".
        NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", amplitudeEvent, aValue, mAppContext.getPackageName()));
        // An empty object, from no params and no value, is sent as a bare event.
        if (object.length() == 0) {
            Amplitude.getInstance().logEvent(amplitudeEvent);
        }
        else {
            Amplitude.getInstance().logEvent(amplitudeEvent, object);
        }
        // Handle Purchase event
        if (TEvent.KPurchase.toString().equals(aEvent)) {
            trackRevenue(Double.toString(getQuantity(aParams)), getPrice(aParams));
        }
    }

    @Override
    public void log(Context context, String event) {
        amplitudeLog(event, null, null);
    }

    @Override
    public void log(Context context, String event, Bundle params) {
        amplitudeLog(event, params, null);
    }

    /**
     * Returns the key for the numeric value, or null when the name is not recognised or the event
     * has no dedicated key, in which case the caller uses KValue.
     */
    private String mapComputedValueParam(String event) {
        String param = null;
        TEvent e = TEvent.fromString(event);
        if (e != null) {
            switch (e) {
                case KAddToCart:
                case KAddToWishList:
                case KConsumeCredits:
                    param = TEventParam.KNumItems.toString();
                    break;
                case KInitPaymentCheckout:
                case KPurchase:
                    param = TEventParam.KPrice.toString();
                    break;
                case KRate:
                    param = TEventParam.KRate.toString();
                    break;
                default:
                    break;
            }
        }
        return param;
    }

    @Override
    public void log(Context context, String event, double value) {
        amplitudeLog(event, null, value);
    }

    @Override
    public void log(Context context, String event, double value, Bundle params) {
        amplitudeLog(event, params, value);
    }

    /**
     * The item list is ignored; only the event, value and params reach Amplitude.
     */
    @Override
    public void log(Context context, String event, double value, Bundle params, List<Bundle> items) {
        amplitudeLog(event, params, value);
    }

    /**
     * Nothing is queued in this channel, so there is nothing to flush.
     */
    @Override
    public void flush() { }
}
