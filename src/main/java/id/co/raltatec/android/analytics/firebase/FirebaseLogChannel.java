/*
 * Sends app events and user properties to Firebase Analytics through one FirebaseAnalytics
 * instance obtained at construction. Event and parameter names are translated to Firebase's
 * predefined constants where a match is listed; otherwise their enum text is used. The
 * value-carrying overloads put the amount under the VALUE parameter. User attributes become either
 * the Firebase user id or a user property with the attribute prefix removed.
 */
package id.co.raltatec.android.analytics.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.TEventParam;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.common.NLog;

import java.util.Arrays;
import java.util.List;

public class FirebaseLogChannel extends BaseChannel {
    private FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseLogChannel(Context context, Bundle params) {
        super(context, params);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        NLog.d("FirebaseLogChannel", "FirebaseLogChannel initialization successful");
    }

    @Override
    public void setUserAttribute(Context context, Bundle bundle){
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Long && key.equals(UserAttributes.USER_ID.toString())) {
                value = value.toString();
            }
            // Only non-empty String values (and the user id) are set. Other types and empty strings are skipped.
            if (value instanceof String && ((String) value).length() > 0) {
                if(key.equals(UserAttributes.USER_ID.toString())){
                    mFirebaseAnalytics.setUserId((String) value);
                }
                else{
                    // String.replace removes every occurrence of the prefix, not only a leading
                    // one.
                    key = key.replace(UserAttributes.KPrefix, "");
                    mFirebaseAnalytics.setUserProperty(key, (String) value);
                }
            }
        }
    }

    @Override
    protected String mapEventName(TEvent name) {
        switch (name) {
            case KCompleteRegistration:
                return FirebaseAnalytics.Event.SIGN_UP;
            case KCompleteTutorial:
                return FirebaseAnalytics.Event.TUTORIAL_COMPLETE;
            case KAchieveLevel:
                return FirebaseAnalytics.Event.LEVEL_UP;
            case KUnlockAchievement:
                return FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT;
            case KConsumeCredits:
                return FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY;
        }
        return name.toString();
    }

    @Override
    protected String mapEventParam(TEventParam param) {
        switch (param) {
            case KCurrency:
                return FirebaseAnalytics.Param.CURRENCY;
            case KRegistrationMethod:
                return FirebaseAnalytics.Param.SIGN_UP_METHOD;
            case KType:
                return FirebaseAnalytics.Param.CONTENT_TYPE;
            case KSearchString:
                return FirebaseAnalytics.Param.SEARCH_TERM;
            case KNumItems:
                return FirebaseAnalytics.Param.QUANTITY;
            case KPrice:
                return FirebaseAnalytics.Param.PRICE;
            case KLevel:
                return FirebaseAnalytics.Param.LEVEL;
            case KValue:
                return FirebaseAnalytics.Param.VALUE;
        }
        return param.toString();
    }

    @Override
    protected String mapEventParamValue(Object value) {
        if (value instanceof Boolean) {
            return ((boolean) value) ? "1" : "0";
        } else if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        } else {
            return value.toString();
        }
    }

    @Override
    public void log(Context context, String event) {
        event = mapEventName(event);
        // A null bundle is passed, so plain events carry no parameters.
        mFirebaseAnalytics.logEvent(event, null);
    }

    @Override
    public void log(Context context, String event, Bundle params) {
        event = mapEventName(event);
        params = mapBundle(params);
        mFirebaseAnalytics.logEvent(event, params);
    }

    @Override
    public void log(Context context, String event, double valueToSum) {
        event = mapEventName(event);
        Bundle params = new Bundle();
        // The amount is always sent under FirebaseAnalytics.Param.VALUE, e.g. a value of 2.5 gives
        // a one-entry bundle holding 2.5.
        params.putDouble(FirebaseAnalytics.Param.VALUE, valueToSum);
        mFirebaseAnalytics.logEvent(event, params);
    }

    @Override
    public void log(Context context, String event, double valueToSum, Bundle params) {
        event = mapEventName(event);
        params = mapBundle(params);
        // This is put after mapping, so valueToSum overwrites any entry the mapped bundle already
        // had under that key.
        params.putDouble(FirebaseAnalytics.Param.VALUE, valueToSum);
        mFirebaseAnalytics.logEvent(event, params);
    }

    @Override
    public void log(Context context, String event, double valueToSum, Bundle params, List<Bundle> items) {
        // The item list is dropped; only the event, value and params are logged.
        log(context, event, valueToSum, params);
    }

    @Override
    public void flush() {
        //NOTHING TO DO
    }
}
