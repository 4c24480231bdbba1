/*
 * Extends BaseChannel without overriding its mapping hooks, so each log overload writes a debug
 * line with the TEvent constant name and the parameters through mapBundleToJSONObject. The two
 * generate methods build request values: one signs the manifest app id with the current time and
 * the app secret, the other turns mUserAttributes, filled by EventLogger through setUserAttribute,
 * into a query string.
 */
package id.co.raltatec.android.analytics.mainspring;

import android.content.Context;
import android.os.Bundle;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.common.NCryptoUtils;
import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ManifestData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.TreeSet;

/**
 * The maker's own analytics channel. It has no transport of its own: it logs its events, and makes the
 * Analytics-Auth / Analytics-User values that every backend request carries.
 */
public class MainspringLogChannel extends BaseChannel {
    private static final String KTag = "MainspringLogChannel";

    public MainspringLogChannel(Context aContext, Bundle aInitParams) {
        super(aContext, aInitParams);
        NLog.d(KTag, "MainspringLogChannel initialization successful");
    }

    private static String encode(String aText) {
        try {
            // UTF-8 must be supported by every Java platform, so the catch only wraps the checked
            // exception; null becomes "".
            return URLEncoder.encode(aText == null ? "" : aText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * URL-encoded "MS <app id>:<unix time>:<md5(app id:unix time:app secret)>"; missing settings count as "".
     */
    public String generateAuthorizationHeader() {
        // Seconds, and the same value is used both in the visible token and in the hash input.
        long time = NDateTimeUtils.GetCurrentDateTime() / 1000;
        String appId = ManifestData.getAppId(mContext);
        String secret = ManifestData.getAppSecret(mContext);
        String token = (appId == null ? "" : appId) + ":" + time;
        // With app id "A", time 100 and secret "S", the hash input is "A:100:S" and the header is
        // "MS A:100:<hash>", URL-encoded so the space becomes "+" and each colon "%3A".
        return encode("MS " + token + ":" + NCryptoUtils.Md5(token + ":" + (secret == null ? "" : secret)));
    }

    /**
     * The user attributes as a query string sorted by key, e.g. "level=3&user_id=42"; "" when none are set.
     */
    public String generateUserParameter() {
        StringBuilder sb = new StringBuilder();
        // Sorting the keys with a TreeSet makes the output order independent of Bundle order; the
        // prefix is removed, so "USER_ATTRIBUTES.user_id" becomes "user_id", and a null value is
        // written as "null".
        for (String key : new TreeSet<>(mUserAttributes.keySet())) {
            if (sb.length() > 0) sb.append('&');
            sb.append(encode(key.replace(UserAttributes.KPrefix, ""))).append('=')
                    .append(encode(String.valueOf(mUserAttributes.get(key))));
        }
        return sb.toString();
    }

    @Override
    public void log(Context context, String event) {
        NLog.d(KTag, "log " + mapEventName(event));
    }

    @Override
    public void log(Context context, String event, Bundle params) {
        // Parameter keys and values go through BaseChannel's mapping, so non-finite doubles are
        // skipped and unknown keys stay unchanged.
        NLog.d(KTag, "log " + mapEventName(event) + " " + mapBundleToJSONObject(params));
    }

    @Override
    public void log(Context context, String event, double valueToSum) {
        NLog.d(KTag, "log " + mapEventName(event) + " value=" + valueToSum);
    }

    @Override
    public void log(Context context, String event, double valueToSum, Bundle params) {
        NLog.d(KTag, "log " + mapEventName(event) + " value=" + valueToSum + " " + mapBundleToJSONObject(params));
    }

    @Override
    public void log(Context context, String event, double valueToSum, Bundle params, List<Bundle> items) {
        // The items are printed with the list's own toString and are not mapped.
        NLog.d(KTag, "log " + mapEventName(event) + " value=" + valueToSum + " " + mapBundleToJSONObject(params) + " items=" + items);
    }
}
