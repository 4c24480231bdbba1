/*
 * EventLoggerFactory fills mChannels through addChannel, and every public method then loops over
 * them in insertion order. Each log method builds a Bundle with params(), adds the default
 * category when enabled, and passes that same Bundle object to every channel. User attributes are
 * buffered and only forwarded once a USER_ID key is present, with the additional device attributes
 * merged underneath them. activate stores a start time that deactivate turns into a duration and
 * resets.
 */
package id.co.raltatec.android.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fans every event, user attribute and lifecycle call out to its channels, keyed by channel flag
 * (see EventLoggerFactory).
 */
public class EventLogger {
    private static final String KTag = "EventLogger";

    /**
     * LinkedHashMap keeps the order in which the factory added channels, so they are always called
     * in that order; adding a second channel under the same flag replaces the first.
     */
    private final Map<Integer, BaseChannel> mChannels = new LinkedHashMap<>();
    /**
     * Attributes from setUserAttributes and setUserGPGSAttributes, kept even while no user id is
     * known.
     */
    private final Bundle mUserAttributes = new Bundle();
    private final Bundle mAdditionalAttributes = new Bundle();
    private final Context mContext;
    private boolean mUseDefaultCategoryName;
    /**
     * Zero means no activation is pending; deactivate reads and then resets it.
     */
    private long mActivatedAt;

    EventLogger(Context aContext) {
        mContext = aContext;
    }

    /**
     * Package-private so that only code in this package, such as EventLoggerFactory, registers
     * channels.
     */
    void addChannel(int aFlag, BaseChannel aChannel) {
        mChannels.put(aFlag, aChannel);
    }

    /** The channel made for that flag, or null. */
    public BaseChannel getChannel(int aFlag) {
        return mChannels.get(aFlag);
    }

    /** When set, events without a category get the package name as their KCategory. */
    public void setUseDefaultCategoryName(boolean aUse) {
        mUseDefaultCategoryName = aUse;
    }

    /** Builds a bundle from key/value pairs; null values are left out. */
    private Bundle params(Object... aPairs) {
        Bundle b = new Bundle();
        // Arguments are taken in key/value pairs; a trailing key without a value is ignored
        // because the loop needs i + 1 to be in range. Keys go through toString, so a TEventParam
        // gives its constant name and a UserAttributes value gives its prefixed form. Types not
        // listed, such as String, are stored as their toString.
        for (int i = 0; i + 1 < aPairs.length; i += 2) {
            String key = aPairs[i].toString();
            Object v = aPairs[i + 1];
            if (v instanceof Double) b.putDouble(key, (Double) v);
            else if (v instanceof Float) b.putFloat(key, (Float) v);
            else if (v instanceof Long) b.putLong(key, (Long) v);
            else if (v instanceof Integer) b.putInt(key, (Integer) v);
            else if (v instanceof Boolean) b.putBoolean(key, (Boolean) v);
            else if (v != null) b.putString(key, v.toString());
        }
        return b;
    }

    private Bundle withCategory(Bundle aParams) {
        String category = TEventParam.KCategory.toString();
        // The package name is only filled in when the key is absent; for example
        // logUnlockAchievement with a null category drops the key in params, so the default takes
        // its place.
        if (mUseDefaultCategoryName && !aParams.containsKey(category)) {
            aParams.putString(category, mContext.getPackageName());
        }
        return aParams;
    }

    private void log(Context aContext, TEvent aEvent, Bundle aParams) {
        String event = aEvent.toString();
        // withCategory changes the bundle in place, and every channel then receives the same
        // Bundle instance.
        withCategory(aParams);
        NLog.d(KTag, "log " + event + " " + aParams);
        for (BaseChannel channel : mChannels.values()) channel.log(aContext, event, aParams);
    }

    private void log(Context aContext, TEvent aEvent, double aValue, Bundle aParams, List<Bundle> aItems) {
        String event = aEvent.toString();
        withCategory(aParams);
        NLog.d(KTag, "log " + event + " value=" + aValue + " " + aParams);
        // Without items the four-argument channel overload is used, with items the five-argument
        // one.
        if (aItems == null) {
            for (BaseChannel channel : mChannels.values()) channel.log(aContext, event, aValue, aParams);
        } else {
            for (BaseChannel channel : mChannels.values()) channel.log(aContext, event, aValue, aParams, aItems);
        }
    }

    private static double quantity(List<Bundle> aItems) {
        double qty = 0;
        if (aItems != null) {
            // Bundle.getDouble returns 0 when "qty" is missing or not stored as a double, so such
            // an item adds nothing; items with qty 2.0 and 3.0 give 5.0.
            for (Bundle item : aItems) qty += item.getDouble("qty");
        }
        return qty;
    }

    public void logGameStart(Context aContext) {
        log(aContext, TEvent.KGameStart, params());
    }

    public void logLogin(Context aContext, String aMethod) {
        log(aContext, TEvent.KLogin, params(TEventParam.KLoginMethod, aMethod));
    }

    public void logCompleteRegistration(Context aContext, String aMethod) {
        log(aContext, TEvent.KCompleteRegistration, params(TEventParam.KRegistrationMethod, aMethod));
    }

    public void logCompleteVerification(Context aContext, String aMethod) {
        log(aContext, TEvent.KCompleteVerification, params(TEventParam.KType, aMethod));
    }

    /** aTime is the session end in seconds. */
    public void logUserSession(Context aContext, long aTime) {
        // Stored with putLong since params matches a Long.
        log(aContext, TEvent.KUserSession, params(TEventParam.KTimestamp, aTime));
    }

    public void logCompleteTutorial(Context aContext) {
        log(aContext, TEvent.KCompleteTutorial, params(TEventParam.KSuccess, true));
    }

    public void logAchieveLevel(Context aContext, int aLevel) {
        // Widened to long so params stores the level with putLong rather than putInt.
        log(aContext, TEvent.KAchieveLevel, params(TEventParam.KLevel, (long) aLevel));
    }

    public void logUnlockAchievement(Context aContext, String aId, String aName, String aCategory) {
        log(aContext, TEvent.KUnlockAchievement, params(TEventParam.KId, aId, TEventParam.KDescription, aName,
                TEventParam.KCategory, aCategory));
    }

    public void logCharacterCreation(Context aContext, String aClass, String aName) {
        log(aContext, TEvent.KCharacterCreation, params(TEventParam.KType, aClass, TEventParam.KName, aName));
    }

    public void logUpdateStart(Context aContext, String aOldVersion, String aNewVersion, String aType) {
        log(aContext, TEvent.KUpdateStart, params(TEventParam.KOldVersion, aOldVersion,
                TEventParam.KNewVersion, aNewVersion, TEventParam.KType, aType));
    }

    public void logUpdateComplete(Context aContext, String aOldVersion, String aNewVersion, String aType) {
        log(aContext, TEvent.KUpdate, params(TEventParam.KOldVersion, aOldVersion,
                TEventParam.KNewVersion, aNewVersion, TEventParam.KType, aType));
    }

    /** The price is the summed value; the quantity and price go in as doubles. */
    public void logPurchase(Context aContext, int aAmount, double aPrice, String aCurrency) {
        // With amount 3 and price 1.5 the summed value is 1.5, KNumItems is 3.0, and KPrice and
        // KValue are both 1.5; null items select the four-argument log.
        log(aContext, TEvent.KPurchase, aPrice, params(TEventParam.KNumItems, (double) aAmount,
                TEventParam.KPrice, aPrice, TEventParam.KValue, aPrice, TEventParam.KCurrency, aCurrency), null);
    }

    public void logConsumeCredits(Context aContext, double aTotalPrice, String aSource, List<Bundle> aItems) {
        // KNumItems is the summed item quantity, as a double, while the summed value is the total
        // price.
        log(aContext, TEvent.KConsumeCredits, aTotalPrice, params(TEventParam.KType, aSource,
                TEventParam.KNumItems, quantity(aItems)), aItems);
    }

    public void logMissionStart(Context aContext, String aId, String aType) {
        log(aContext, TEvent.KMissionStart, params(TEventParam.KId, aId, TEventParam.KType, aType));
    }

    /** The summed value is the total reward quantity. */
    public void logMissionComplete(Context aContext, String aId, String aType, boolean aSuccess, List<Bundle> aItems) {
        // A null item list gives a summed value of 0 and uses the four-argument channel overload.
        log(aContext, TEvent.KMissionComplete, quantity(aItems), params(TEventParam.KId, aId,
                TEventParam.KType, aType, TEventParam.KSuccess, aSuccess), aItems);
    }

    public void logCashOut(Context aContext, int aChannelId, String aChannelName, double aAmount, String aCurrency, List<Bundle> aItems) {
        // The int channel id is stored with putInt under KId.
        log(aContext, TEvent.KCashOut, aAmount, params(TEventParam.KId, aChannelId, TEventParam.KName, aChannelName,
                TEventParam.KCurrency, aCurrency), aItems);
    }

    /** A screen change is a content view of type "screen". */
    public void logNavigate(Context aContext, String aScreenName) {
        log(aContext, TEvent.KView, params(TEventParam.KType, "screen", TEventParam.KDescription, aScreenName));
    }

    public void logInvite(Context aContext, String aId, String aMedium) {
        log(aContext, TEvent.KInvite, params(TEventParam.KId, aId, TEventParam.KMedium, aMedium));
    }

    public void logInvited(Context aContext, String aId, String aMedium) {
        log(aContext, TEvent.KInvited, params(TEventParam.KId, aId, TEventParam.KMedium, aMedium));
    }

    public void logPlayerStats(Context aContext, float aAvgSessionLength, float aChurnProb, int aDaysSinceLastPlayed,
                               float aHighSpenderProb, int aPurchases, int aSessions, float aSessionPercentile,
                               float aSpendPercentile, float aSpendProb, float aTotalSpendNext28Days) {
        // These plain string keys are not TEventParam names, so BaseChannel.mapEventParam passes
        // them through unchanged.
        log(aContext, TEvent.KPlayerStats, params("average_session_length", aAvgSessionLength,
                "churn_probability", aChurnProb, "days_since_last_played", aDaysSinceLastPlayed,
                "high_spender_probability", aHighSpenderProb, "number_of_purchases", aPurchases,
                "number_of_sessions", aSessions, "session_percentile", aSessionPercentile,
                "spend_percentile", aSpendPercentile, "spend_probability", aSpendProb,
                "total_spend_next_28_days", aTotalSpendNext28Days));
    }

    /** Merges into the kept attributes; they reach the channels once a user id is known. */
    public void setUserAttributes(Context aContext, Bundle aAttributes) {
        // putAll overwrites values for keys that already exist.
        mUserAttributes.putAll(aAttributes);
        sendUserAttributes(aContext);
    }

    public void setUserGPGSAttributes(Context aContext, float aChurnProb, float aHighSpenderProb,
                                      float aSpendPercentile, float aSpendProb, float aTotalSpendNext28Days) {
        // Keys come from UserAttributes.toString, e.g. "USER_ATTRIBUTES.gpgs_churn_prob".
        mUserAttributes.putFloat(UserAttributes.GPGS_CHURN_PROB.toString(), aChurnProb);
        mUserAttributes.putFloat(UserAttributes.GPGS_HIGH_SPENDER_PROB.toString(), aHighSpenderProb);
        mUserAttributes.putFloat(UserAttributes.GPGS_SPEND_PERCENTILE.toString(), aSpendPercentile);
        mUserAttributes.putFloat(UserAttributes.GPGS_SPEND_PROB.toString(), aSpendProb);
        mUserAttributes.putFloat(UserAttributes.GPGS_SPEND_28_DAYS.toString(), aTotalSpendNext28Days);
        sendUserAttributes(aContext);
    }

    /** Device facts kept apart from the user attributes; they survive clearUserAttributes. */
    public void setAdditionalAttribute(Context aContext, int aVersionCode, String aVersionName, String aAdvertisingId,
                                      String aDeviceId, String aCity, String aCountry) {
        // params drops null arguments, so putAll leaves any earlier value for that key in place.
        mAdditionalAttributes.putAll(params(UserAttributes.APP_VERSION_CODE, aVersionCode,
                UserAttributes.APP_VERSION_NAME, aVersionName, UserAttributes.ADVERTISING_ID, aAdvertisingId,
                UserAttributes.DEVICE_ID, aDeviceId, UserAttributes.CITY, aCity, UserAttributes.COUNTRY, aCountry));
        sendUserAttributes(aContext);
    }

    private void sendUserAttributes(Context aContext) {
        // All three attribute setters end here; until a "USER_ATTRIBUTES.user_id" entry exists,
        // nothing reaches the channels.
        if (!mUserAttributes.containsKey(UserAttributes.USER_ID.toString())) {
            NLog.d(KTag, "No user id yet, attributes kept");
            return;
        }
        // Additional attributes go in first and user attributes are put on top, so a user
        // attribute wins when both use the same key.
        Bundle all = new Bundle(mAdditionalAttributes);
        all.putAll(mUserAttributes);
        for (BaseChannel channel : mChannels.values()) channel.setUserAttribute(aContext, all);
    }

    public void clearUserAttributes() {
        // The additional attributes are kept, but nothing is sent again until a new user id is
        // set.
        mUserAttributes.clear();
        for (BaseChannel channel : mChannels.values()) channel.clearUserAttributes();
    }

    /** Activation sums 1; deactivation sums the seconds since activation. */
    public void activate(Context aContext) {
        // The division by 1000.0 in deactivate treats this time as milliseconds.
        mActivatedAt = NDateTimeUtils.GetCurrentDateTime();
        for (BaseChannel channel : mChannels.values()) channel.activate(aContext, 1);
    }

    public void deactivate(Context aContext) {
        // Example: activated at 10000 and deactivated at 25500 gives 15.5 seconds; with no pending
        // activation the value is 0, and the reset makes a second deactivate send 0.
        double seconds = mActivatedAt > 0 ? (NDateTimeUtils.GetCurrentDateTime() - mActivatedAt) / 1000.0 : 0;
        mActivatedAt = 0;
        for (BaseChannel channel : mChannels.values()) channel.deactivate(aContext, seconds);
    }

    public void flush() {
        for (BaseChannel channel : mChannels.values()) channel.flush();
    }

    public void onStart(Context aContext) {
        for (BaseChannel channel : mChannels.values()) channel.onStart(aContext);
    }

    public void onResume(Context aContext, String aLabel) {
        for (BaseChannel channel : mChannels.values()) channel.onResume(aContext, aLabel);
    }

    public void onPause(Context aContext) {
        for (BaseChannel channel : mChannels.values()) channel.onPause(aContext);
    }

    public void onStop(Context aContext) {
        for (BaseChannel channel : mChannels.values()) channel.onStop(aContext);
    }

    public void onDestroy(Context aContext) {
        for (BaseChannel channel : mChannels.values()) channel.onDestroy(aContext);
    }

    public void onBackPressed(Context aContext) {
        for (BaseChannel channel : mChannels.values()) channel.onBackPressed(aContext);
    }

    public void onNewIntent(Context aContext, Intent aIntent) {
        for (BaseChannel channel : mChannels.values()) channel.onNewIntent(aContext, aIntent);
    }

    public void onSaveInstanceState(Context aContext, Bundle aOutState) {
        for (BaseChannel channel : mChannels.values()) channel.onSaveInstanceState(aContext, aOutState);
    }

    public void onRestoreInstanceState(Context aContext, Bundle aSavedState) {
        for (BaseChannel channel : mChannels.values()) channel.onRestoreInstanceState(aContext, aSavedState);
    }

    /** aId is the push id (also in aData as "id"); the channels get the data and the action. */
    public void onPushNotificationOpen(Context aContext, Bundle aData, String aId, String aAction) {
        NLog.d(KTag, "push open id=" + aId);
        // The id is only logged here; BaseChannel's default hook reads the id from the data's "id"
        // entry instead.
        for (BaseChannel channel : mChannels.values()) channel.onPushNotificationOpen(aContext, aData, aAction);
    }

    public void onPushNotificationReceive(Context aContext, String aId, String aAction) {
        for (BaseChannel channel : mChannels.values()) channel.onPushNotificationReceive(aContext, aId, aAction);
    }

    public void onPushNotificationIgnore(Context aContext, String aId, String aAction) {
        for (BaseChannel channel : mChannels.values()) channel.onPushNotificationIgnore(aContext, aId, aAction);
    }
}
