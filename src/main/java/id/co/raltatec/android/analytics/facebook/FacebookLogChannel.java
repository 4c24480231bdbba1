/*
 * Sends app events to Facebook through one AppEventsLogger created at construction and kept in
 * mLogger for every later call. Construction also reads SENDER_ID from the manifest and starts a
 * background thread that registers the Firebase push token with Facebook. Each log overload
 * translates the generic event name and bundle through the map methods into Facebook's fb_mobile_
 * and fb_ names, then logs. Purchases go through logPurchase, and character creation also emits an
 * add-to-cart event. Resume and pause become app activate and deactivate calls, and flush pushes
 * queued events.
 */
package id.co.raltatec.android.analytics.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.TEventParam;
import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

public class FacebookLogChannel extends BaseChannel {
    private AppEventsLogger mLogger;
    private String mSenderId;

    public FacebookLogChannel(Context context, Bundle params) {
        super(context, params);
        FacebookSdk.sdkInitialize(context);
        mLogger = AppEventsLogger.newLogger(context);

        // A missing or empty setting stops construction with IllegalArgumentException, so no
        // channel exists without a sender id. The value also needs at least three characters for
        // the substring below, e.g. "abcdef" keeps "def".
        String senderId = ManifestReader.getString(context, "SENDER_ID");
        if(senderId == null || senderId.isEmpty()){
            throw new IllegalArgumentException("The Google Sender ID configuration setting is null or invalid.");
        }

        //map google's sender id to Facebook format by removing the first three characters
        mSenderId = senderId.substring(3);
        NLog.d("FacebookLogChannel", "Retrieved SENDER_ID setting value: "+ mSenderId);
        // The token lookup runs on its own thread, so the constructor returns without waiting. Any
        // exception is caught and only logged, so a failed lookup leaves the push registration id
        // unset without affecting the channel.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    String notificationToken = FirebaseInstanceId.getInstance().getToken();
                    NLog.d("FacebookLogChannel", "notification token=" + notificationToken);
                    AppEventsLogger.setPushNotificationsRegistrationId(notificationToken);
                } catch (Exception e) {
                    NLog.d("FacebookLogChannel", "crash getting firebase token", e);
                }
            }
        });
        t.start();
    }

    /**
     * These are empty; Facebook activation is reported from onResume and onPause below.
     */
    @Override
    public void activate(Context context, double value) {}

    @Override
    public void deactivate(Context context, double value) {}

    /**
     * These overrides do not call super, so BaseChannel's resume and pause handling is skipped for
     * this channel.
     */
    @Override
    public void onResume(Context context) {
        AppEventsLogger.activateApp(context);
    }

    @Override
    public void onPause(Context context) {
        AppEventsLogger.deactivateApp(context);
    }

    @Override
    public void onPushNotificationOpen(Context context, Bundle data, String payload) {
        // A null data bundle is ignored rather than reported.
        if (data != null) {
            mLogger.logPushNotificationOpen(data, payload);
        }
    }

    /**
     * Only the listed events get Facebook's standard names. Any other constant, such as KPurchase
     * or KCharacterCreation, falls through to its own toString.
     */
    @Override
    protected String mapEventName(TEvent name){
        switch (name){
            case KActivateApp:
                return "fb_mobile_activate_app";
            case KDeactivateApp:
                return "fb_mobile_deactivate_app";
            case KCompleteRegistration:
                return "fb_mobile_complete_registration";
            case KAddPaymentInfo:
                return "fb_mobile_add_payment_info";
            case KAddToCart:
                return "fb_mobile_add_to_cart";
            case KAddToWishList:
                return "fb_mobile_add_to_wishlist";
            case KInitPaymentCheckout:
                return "fb_mobile_initiated_checkout";
            case KView:
                return "fb_mobile_content_view";
            case KSearch:
                return "fb_mobile_search";
            case KRate:
                return "fb_mobile_rate";
            case KCompleteTutorial:
                return "fb_mobile_tutorial_completion";
            case KAchieveLevel:
                return "fb_mobile_level_achieved";
            case KUnlockAchievement:
                return "fb_mobile_achievement_unlocked";
            case KConsumeCredits:
                return "fb_mobile_spent_credits";
        }
        return name.toString();
    }

    @Override
    protected String mapEventParam(TEventParam param){
        switch (param){
            case KCurrency:
                return "fb_currency";
            case KRegistrationMethod:
                return "fb_registration_method";
            case KType:
                return "fb_content_type";
            case KId:
                return "fb_content_id";
            case KDescription:
                return "fb_description";
            case KSearchString:
                return "fb_search_string";
            case KSuccess:
                return "fb_success";
            case KMaxRating:
                return "fb_max_rating_value";
            case KPaymentInfoAvailable:
                return "fb_payment_info_available";
            case KNumItems:
                return "fb_num_items";
            case KLevel:
                return "fb_level";
        }
        return param.toString();
    }

    @Override
    protected String mapEventParamValue(Object value){
        if (value instanceof Boolean) {
            return ((boolean) value) ? "1" : "0";
        }
        else {
            return value.toString();
        }
    }

    @Override
    protected Bundle mapBundle(Bundle bundle){
        Bundle mappedBundle = new Bundle();
        for(String key : bundle.keySet()){
            String param = mapEventParam(key);
            Object val = bundle.get(key);
            if(val instanceof Long){
                mappedBundle.putLong(param, (long)val);
            }
            else if (val instanceof Boolean){
                mappedBundle.putString(param, val + "");
            }
            else if(val instanceof Double){
                mappedBundle.putDouble(param, (double) val);
            }
            else if(val instanceof Float){
                mappedBundle.putFloat(param, (float)val);
            }
            else if(val instanceof Integer){
                mappedBundle.putInt(param, (int)val);
            }
            else {
                mappedBundle.putString(param, val == null ? "" : val.toString());
            }
        }
        return mappedBundle;
    }

    @Override
    public void log(Context context, String event) {
        event = mapEventName(event);
        // The package name comes from mContext, not from the context argument.
        NLog.d("FacebookLogChannel", String.format("log - event: %s  package: %s", event, mContext.getPackageName()));
        mLogger.logEvent(event);
    }

    @Override
    public void log(Context context, String event, Bundle params) {
        String fbEvent = mapEventName(event);
        Bundle mapped = mapBundle(params);
        NLog.d("FacebookLogChannel", String.format("log - event: %s  package: %s", fbEvent, mContext.getPackageName()));
        // The check uses the raw event name before mapping. A character-creation event is logged
        // twice: first as fb_mobile_add_to_cart, then under its own mapped name, with the same
        // mapped bundle both times.
        if(TEvent.KCharacterCreation.toString().equals(event)){
            NLog.d("FacebookLogChannel", "create_character change to added_to_cart");
            mLogger.logEvent("fb_mobile_add_to_cart", mapped);
        }
        mLogger.logEvent(fbEvent, mapped);
    }

    @Override
    public void log(Context context, String event, double valueToSum) {
        String fbEvent = mapEventName(event);
        NLog.d("FacebookLogChannel", String.format("log - event: %s  value: %f package: %s", fbEvent, valueToSum, mContext.getPackageName()));
        // A purchase is sent through logPurchase with the value as the amount, always in IDR,
        // instead of as a plain value event.
        if(TEvent.KPurchase.toString().equals(event)){
            mLogger.logPurchase(new BigDecimal(valueToSum), Currency.getInstance("IDR"));
        }
        else {
            mLogger.logEvent(fbEvent, valueToSum);
        }
    }

    @Override
    public void log(Context context, String event, double valueToSum, Bundle params) {
        String fbEvent = mapEventName(event);
        Bundle mapped = mapBundle(params);
        NLog.d("FacebookLogChannel", String.format("log - event: %s  value: %f package: %s", fbEvent, valueToSum, mContext.getPackageName()));
        if(TEvent.KCharacterCreation.toString().equals(event)){
            NLog.d("FacebookLogChannel", "create_character change to added_to_cart");
            mLogger.logEvent("fb_mobile_add_to_cart", mapped);
        }
        // Character creation is logged twice here as well; purchases again use logPurchase in IDR.
        if(TEvent.KPurchase.toString().equals(event)){
            mLogger.logPurchase(new BigDecimal(valueToSum), Currency.getInstance("IDR"), params);
        }
        else {
            mLogger.logEvent(fbEvent, valueToSum, mapped);
        }
    }

    @Override
    public void log(Context context, String event, double valueToSum, Bundle params, List<Bundle> items) {
        // The item list is dropped; only the event, value and params are sent.
        log(context, event, valueToSum, params);
    }

    @Override
    public void flush() {
        // Asks the logger to send its queued events now.
        mLogger.flush();
    }
}
