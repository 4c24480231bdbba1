/*
 * Sends analytics calls to the AppsFlyer SDK singleton. The constructor reads AppsFlyerConfig to
 * set the GCM project, currency and dev key, and starts tracking. It then turns on uninstall
 * tracking and pushes the Firebase instance token from a background thread. The mapEventName and
 * mapEventParam overrides translate names into AppsFlyer's af_ names. The log overloads attach any
 * numeric value as a string under an event-specific key and post with trackEvent, while
 * value-carrying purchase events are not sent. User attributes set the customer id, email and app
 * id.
 */
package id.co.raltatec.android.analytics.appsflyer;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.google.firebase.iid.FirebaseInstanceId;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.TEventParam;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.common.NLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLogChannel extends BaseChannel {
    private static final String TAG = "AppsFlyerLogChannel";

    private Application mApplication;
    private Context mAppContext;

    public AppsFlyerLogChannel(Application aApplication, Context appContext, Bundle initContext) {
        super(appContext, initContext);
        mApplication = aApplication;
        mAppContext = appContext;

        // The steps run in order, so currency and GCM project are set before startTracking. An
        // IllegalArgumentException anywhere in this block, such as for a missing setting, is
        // logged and ends setup, skipping any steps not yet reached and the success log.
        try {
            String gcmProjectNumber = AppsFlyerConfig.getInstance(mApplication).getGCMProjectNumber();
            AppsFlyerLib.getInstance().setGCMProjectID(gcmProjectNumber);

            String currency = AppsFlyerConfig.getInstance(mApplication).getCurrency();
            AppsFlyerLib.getInstance().setCurrencyCode(currency);

            String devKey = AppsFlyerConfig.getInstance(mApplication).getDevKey();
            AppsFlyerLib.getInstance().startTracking(mApplication, devKey);

            AppsFlyerConfig.getInstance(mApplication).getEnableHttpFallback();

            String senderId = AppsFlyerConfig.getInstance(mApplication).getGCMProjectNumber();
            // The sender id is checked only after tracking has started, so an empty value skips
            // uninstall tracking and the token thread but leaves tracking running.
            if (senderId == null || senderId.isEmpty()) {
                throw new IllegalArgumentException("The Google Sender ID configuration setting is null or invalid.");
            }

            AppsFlyerLib.getInstance().enableUninstallTracking(senderId);

            // The token lookup runs on its own thread, so the constructor does not wait on it; any
            // exception there is printed and dropped and never reaches the caller.
            Thread asyncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                        NLog.d(TAG, "notification token received");
                        AppsFlyerLib.getInstance().updateServerUninstallToken(mApplication, refreshedToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            asyncThread.start();
        }
        catch (IllegalArgumentException e) {
            NLog.e(TAG, String.format("Exception raised: %s", e.toString()));
            return;
        }
        NLog.d(TAG, "AppsFlyerLogChannel initialization successful");
    }

    @Override
    public void setUserAttribute(Context context, Bundle bundle) {
        super.setUserAttribute(context, bundle);
        // A missing USER_ID or PRODUCT_ID becomes 0 through Bundle.getLong, so the id sent is then
        // "0"; the bundle and context must not be null.
        long id = bundle.getLong(UserAttributes.USER_ID.toString());
        String email = bundle.getString(UserAttributes.USER_EMAIL.toString());
        long appId = bundle.getLong(UserAttributes.PRODUCT_ID.toString());

        AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(id));
        // Email is sent only when present and non-empty, with MD5 as the crypt type.
        if (email != null && !email.isEmpty()) {
            AppsFlyerLib.getInstance().setUserEmails(AppsFlyerProperties.EmailsCryptType.MD5, email,"");
        }
        AppsFlyerLib.getInstance().setAppId(String.valueOf(appId));

        // The permission check only logs its result; nothing else here depends on it.
        PackageManager pm = context.getPackageManager();
        if (pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            NLog.d(TAG, "Have permission READ_PHONE_STATE");
        }
        else {
            NLog.d(TAG, "Didn't have permission READ_PHONE_STATE");
        }
    }

    /**
     * Lets code outside the channel push a refreshed push token to AppsFlyer without needing a
     * channel instance.
     */
    public static void setGcmToken(Context context, String token) {
        NLog.d(TAG, "Token refreshed");
        AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
    }

    /**
     * Translates known events into AppsFlyer's standard names; any event without a case falls back
     * to its own toString name.
     */
    @Override
    protected String mapEventName(TEvent event) {
        String afEvent;
        switch (event) {
            case KCompleteRegistration:
                afEvent = "af_complete_registration";
                break;
            case KAddPaymentInfo:
                afEvent = "af_add_payment_info";
                break;
            case KAddToCart:
                afEvent = "af_add_to_cart";
                break;
            case KAddToWishList:
                afEvent = "af_add_to_wishlist";
                break;
            case KInitPaymentCheckout:
                afEvent = "af_initiated_checkout";
                break;
            case KPurchase:
                afEvent = "af_purchase";
                break;
            case KView:
                afEvent ="af_content_view";
                break;
            case KSearch:
                afEvent ="af_search";
                break;
            case KShare:
                afEvent ="af_share";
                break;
            case KRate:
                afEvent ="af_rate";
                break;
            case KCompleteTutorial:
                afEvent ="af_tutorial_completion";
                break;
            case KAchieveLevel:
                afEvent ="af_level_achieved";
                break;
            case KUnlockAchievement:
                afEvent ="af_achievement_unlocked";
                break;
            case KConsumeCredits:
                afEvent ="af_spent_credits";
                break;
            case KLogin:
                afEvent ="af_login";
                break;
            case KReengage:
                afEvent ="af_re_engage";
                break;
            case KUpdate:
                afEvent ="af_update";
                break;
            default:
                afEvent = event.toString();
                break;
        }
        return afEvent;
    }

    /**
     * Maps known parameters to af_ keys and falls back to the parameter's own toString name, so
     * KValue, for example, keeps its name.
     */
    @Override
    protected String mapEventParam(TEventParam param) {
        switch (param) {
            case KCurrency:
                return "af_currency";
            case KRegistrationMethod:
                return "af_registration_method";
            case KType:
                return "af_content_type";
            case KId:
                return "af_content_id";
            case KDescription:
                return "af_description";
            case KSearchString:
                return "af_search_string";
            case KSuccess:
                return "af_success";
            case KMaxRating:
                return "af_max_rating_value";
            case KPaymentInfoAvailable:
                return "af_payment_info_available";
            case KNumItems:
                return "af_quantity";
            case KPrice:
                return "af_price";
            case KLevel:
                return "af_level";
            default:
                break;
        }
        return param.toString();
    }

    @Override
    public void log(Context context, String event) {
        String afEvent = mapEventName(event);
        NLog.d(TAG, String.format("log - event: %s  package: %s", afEvent, mAppContext.getPackageName()));
        // A null value map sends the event with no parameters.
        AppsFlyerLib.getInstance().trackEvent(mAppContext, afEvent, null);
    }

    @Override
    public void log(Context context, String event, Bundle params) {
        String afEvent = mapEventName(event);
        Map<String, Object> eventValues = mapBundleToMap(params);
        NLog.d(TAG, String.format("log - event: %s  package: %s", afEvent, mAppContext.getPackageName()));
        AppsFlyerLib.getInstance().trackEvent(mAppContext, afEvent, eventValues);
    }

    /**
     * Chooses the AppsFlyer key that carries the numeric value: af_price for cart, wishlist,
     * checkout, view and credit events, af_revenue for purchase and booking, and af_rating_value
     * for rate. Any other event, or an unrecognised name, gives null.
     */
    private String mapComputedValueParam(String event) {
        String param = null;
        TEvent e = TEvent.fromString(event);
        if (e != null) {
            switch (e) {
                case KAddToCart:
                case KAddToWishList:
                case KInitPaymentCheckout:
                case KView:
                case KConsumeCredits:
                    param = "af_price";
                    break;
                case KPurchase:
                case KBook:
                    param = "af_revenue";
                    break;
                case KRate:
                    param = "af_rating_value";
                    break;
                default:
                    break;
            }
        }
        return param;
    }

    @Override
    public void log(Context context, String event, double value) {
        String afEvent = mapEventName(event);
        Map<String, Object> eventValues = new HashMap<>();
        String param = mapComputedValueParam(event);
        if (param != null) {
            // The value is stored as a string, so 9.5 becomes "9.5"; without a dedicated key it
            // goes under KValue's name.
            eventValues.put(param, String.valueOf(value));
        }
        else {
            eventValues.put(TEventParam.KValue.toString(), String.valueOf(value)); // default value
        }
        NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", afEvent, value, mAppContext.getPackageName()));
        // Purchase events that carry a value are logged locally but not sent here; the overloads
        // without a value still send af_purchase.
        if (afEvent.equals("af_purchase")) {
            NLog.d(TAG, "Skip AppsFlyer Purchase event");
        }
        else {
            AppsFlyerLib.getInstance().trackEvent(mAppContext, afEvent, eventValues);
        }
    }

    @Override
    public void log(Context context, String event, double value, Bundle params) {
        String afEvent = mapEventName(event);
        // Params are converted first, so the value then overwrites any param entry with the same
        // key.
        Map<String, Object> eventValues = mapBundleToMap(params);
        String param = mapComputedValueParam(event);
        if (param != null) {
            eventValues.put(param, String.valueOf(value));
        }
        else {
            eventValues.put(TEventParam.KValue.toString(), String.valueOf(value)); // default value
        }
        NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", afEvent, value, mAppContext.getPackageName()));
        // The same purchase rule as in the value-only overload applies.
        if (afEvent.equals("af_purchase")) {
            NLog.d(TAG, "Skip AppsFlyer Purchase event");
        }
        else {
            AppsFlyerLib.getInstance().trackEvent(mAppContext, afEvent, eventValues);
        }
    }

    @Override
    public void log(Context context, String event, double value, Bundle params, List<Bundle> items) {
        // Items are ignored; the call reduces to the value-and-params overload.
        log(context, event, value, params);
    }

    // nothingToDo
    @Override
    public void flush() { }
}
