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
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The maker's own analytics channel. It keeps its events in memory (it has no transport of its own) and
 * makes the Analytics-Auth / Analytics-User values that every backend request carries.
 */
public class MainspringLogChannel extends BaseChannel {
    private static final String KTag = "MainspringLogChannel";

    private final List<JSONObject> mEvents = new ArrayList<>();
    private String mScreen;

    public MainspringLogChannel(Context aContext, Bundle aInitParams) {
        super(aContext, aInitParams);
        NLog.d(KTag, "MainspringLogChannel initialization successful");
    }

    private static String encode(String aText) {
        try {
            return URLEncoder.encode(aText == null ? "" : aText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * URL-encoded "MS <app id>:<unix time>:<md5(app id:unix time:app secret)>"; missing settings count as "".
     */
    public String generateAuthorizationHeader() {
        long time = NDateTimeUtils.GetCurrentDateTime() / 1000;
        String appId = ManifestData.getAppId(mContext);
        String secret = ManifestData.getAppSecret(mContext);
        String token = (appId == null ? "" : appId) + ":" + time;
        return encode("MS " + token + ":" + NCryptoUtils.Md5(token + ":" + (secret == null ? "" : secret)));
    }

    /**
     * The user attributes as a query string sorted by key, e.g. "level=3&user_id=42"; "" when none are set.
     */
    public String generateUserParameter() {
        StringBuilder sb = new StringBuilder();
        for (String key : new TreeSet<>(mUserAttributes.keySet())) {
            if (sb.length() > 0) sb.append('&');
            sb.append(encode(key.replace(UserAttributes.KPrefix, ""))).append('=')
                    .append(encode(String.valueOf(mUserAttributes.get(key))));
        }
        return sb.toString();
    }

    /** The events logged so far, oldest first. */
    public List<JSONObject> getEvents() {
        return mEvents;
    }

    private void record(String aEvent, Double aValue, Bundle aParams, List<Bundle> aItems) {
        JSONObject event = new JSONObject();
        try {
            event.put("event", mapEventName(aEvent)).put("time", NDateTimeUtils.GetCurrentDateTime())
                    .put("screen", mScreen).put("params", mapBundleToJSONObject(aParams));
            if (aValue != null) event.put("value", aValue.doubleValue());
            if (aItems != null) {
                JSONArray items = new JSONArray();
                for (Bundle item : aItems) items.put(mapBundleToJSONObject(item));
                event.put("items", items);
            }
        } catch (JSONException e) {
            NLog.e(KTag, "Bad value in " + aEvent + ": " + e.getMessage());
        }
        NLog.d(KTag, "log " + event);
        mEvents.add(event);
    }

    @Override
    public void log(Context context, String event) {
        record(event, null, null, null);
    }

    @Override
    public void log(Context context, String event, Bundle params) {
        record(event, null, params, null);
    }

    @Override
    public void log(Context context, String event, double valueToSum) {
        record(event, valueToSum, null, null);
    }

    @Override
    public void log(Context context, String event, double valueToSum, Bundle params) {
        record(event, valueToSum, params, null);
    }

    @Override
    public void log(Context context, String event, double valueToSum, Bundle params, List<Bundle> items) {
        record(event, valueToSum, params, items);
    }

    /** Later events carry this screen name. */
    @Override
    public void onResume(Context context, String label) {
        mScreen = label;
    }

    @Override
    public void flush() {
        NLog.d(KTag, "flush: " + mEvents.size() + " events kept, no transport");
    }
}
