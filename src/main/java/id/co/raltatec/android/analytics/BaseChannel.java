/*
 * Channels subclass this and implement the five log overloads; all the bundle helpers funnel
 * through mapBundleToMap, so a channel that overrides mapEventName, mapEventParam or
 * mapEventParamValue changes every output form at once. The activate, deactivate and push hooks
 * turn into ordinary log calls using TEvent names, so a channel that only implements log still
 * records them. mUserAttributes collects whatever EventLogger sends through setUserAttribute until
 * clearUserAttributes empties it, and subclasses read it when building their own output.
 */
package id.co.raltatec.android.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import id.co.raltatec.android.common.NLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the analytics channels: name/param/value mappings that channels override, Bundle/Map/JSON
 * helpers and lifecycle hooks (no-ops unless a channel overrides them).
 */
public abstract class BaseChannel {
    protected Context mContext;
    /**
     * Grows only through putAll in setUserAttribute, so a repeated key is overwritten and no key
     * is dropped except by clearUserAttributes.
     */
    protected Bundle mUserAttributes = new Bundle();

    /**
     * aInitParams is neither stored nor read here; only the context is kept for subclasses.
     */
    public BaseChannel(Context aContext, Bundle aInitParams) {
        mContext = aContext;
    }

    public abstract void log(Context context, String event);

    public abstract void log(Context context, String event, Bundle params);

    public abstract void log(Context context, String event, double valueToSum);

    public abstract void log(Context context, String event, double valueToSum, Bundle params);

    public abstract void log(Context context, String event, double valueToSum, Bundle params, List<Bundle> items);

    /** Sends what the channel holds back; nothing by default. */
    public void flush() { }

    /**
     * The default gives the enum constant name, e.g. "KPurchase"; known names passed as strings
     * also end up here through mapEventName(String).
     */
    protected String mapEventName(TEvent aEvent) {
        return aEvent.toString();
    }

    /** Maps a known event name; any other name is kept. */
    protected String mapEventName(String aEvent) {
        // fromString matches the exact constant name, so "KPurchase" is mapped while "purchase"
        // passes through unchanged.
        TEvent e = TEvent.fromString(aEvent);
        return e == null ? aEvent : mapEventName(e);
    }

    protected String mapEventParam(TEventParam aParam) {
        return aParam.toString();
    }

    protected String mapEventParam(String aParam) {
        // Same rule as for events: only an exact TEventParam constant name is mapped, and custom
        // keys such as "churn_probability" are kept as given.
        TEventParam p = TEventParam.fromString(aParam);
        return p == null ? aParam : mapEventParam(p);
    }

    /**
     * Booleans and strings both arrive here from mapValue, so true becomes the string "true"
     * unless a channel overrides this.
     */
    protected String mapEventParamValue(Object aValue) {
        return String.valueOf(aValue);
    }

    /** Numbers keep their type, null becomes ""; other values go through mapEventParamValue. */
    private Object mapValue(Object aValue) {
        // Example: Integer 3 stays an Integer, Boolean false becomes "false" through
        // mapEventParamValue, and a null value becomes "".
        return aValue == null ? "" : aValue instanceof Number ? aValue : mapEventParamValue(aValue);
    }

    /** A new bundle with mapped keys and values; null gives an empty bundle. */
    protected Bundle mapBundle(Bundle aBundle) {
        Bundle mapped = new Bundle();
        for (Map.Entry<String, Object> e : mapBundleToMap(aBundle).entrySet()) {
            Object v = e.getValue();
            // Integer and Long are tested before the general Number case so they keep their exact
            // type; Float, Double and other numbers become doubles. The final branch can cast to
            // String because mapValue returns either a Number or the String from
            // mapEventParamValue.
            if (v instanceof Integer) mapped.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Long) mapped.putLong(e.getKey(), (Long) v);
            else if (v instanceof Number) mapped.putDouble(e.getKey(), ((Number) v).doubleValue());
            else mapped.putString(e.getKey(), (String) v);
        }
        return mapped;
    }

    /**
     * When two keys map to the same channel name, only one value survives in the map.
     */
    protected Map<String, Object> mapBundleToMap(Bundle aBundle) {
        Map<String, Object> map = new HashMap<>();
        if (aBundle != null) {
            for (String key : aBundle.keySet()) {
                map.put(mapEventParam(key), mapValue(aBundle.get(key)));
            }
        }
        return map;
    }

    protected JSONObject mapBundleToJSONObject(Bundle aBundle) {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Object> e : mapBundleToMap(aBundle).entrySet()) {
            try {
                // JSONObject.put rejects non-finite doubles such as NaN with a JSONException; such
                // a parameter is logged and skipped so the rest of the event still goes out.
                object.put(e.getKey(), e.getValue());
            } catch (JSONException ex) {
                NLog.e("BaseChannel", "Skipped param " + e.getKey() + ": " + ex.getMessage());
            }
        }
        return object;
    }

    public void setUserAttribute(Context context, Bundle bundle) {
        // Merges rather than replaces, so attributes from earlier calls stay until
        // clearUserAttributes; the context argument is not used.
        mUserAttributes.putAll(bundle);
    }

    public void clearUserAttributes() {
        mUserAttributes.clear();
    }

    /** Logs the activation with the given value; channels whose SDK tracks activation override it. */
    public void activate(Context context, double value) {
        // EventLogger passes 1 here on activation and the elapsed seconds on deactivation.
        log(context, TEvent.KActivateApp.toString(), value);
    }

    public void deactivate(Context context, double value) {
        log(context, TEvent.KDeactivateApp.toString(), value);
    }

    private static Bundle pushParams(String aId, String aAction) {
        // A null id or action is stored as a null string, which mapValue later turns into "".
        Bundle params = new Bundle();
        params.putString(TEventParam.KId.toString(), aId);
        params.putString(TEventParam.KAction.toString(), aAction);
        return params;
    }

    public void onPushNotificationOpen(Context context, Bundle data, String payload) {
        // The push id is read from the "id" entry of the data, or null when there is no data; the
        // payload becomes the KAction parameter.
        log(context, TEvent.KPushOpen.toString(), pushParams(data == null ? null : data.getString("id"), payload));
    }

    public void onPushNotificationReceive(Context context, String id, String action) {
        log(context, TEvent.KPushReceive.toString(), pushParams(id, action));
    }

    public void onPushNotificationIgnore(Context context, String id, String action) {
        log(context, TEvent.KPushIgnore.toString(), pushParams(id, action));
    }

    public void onStart(Context context) { }

    public void onResume(Context context) { }

    /** The label names the resumed screen. */
    public void onResume(Context context, String label) {
        // Ignores the label and delegates, so a channel overriding only the one-argument form
        // still receives resumes.
        onResume(context);
    }

    public void onPause(Context context) { }

    public void onStop(Context context) { }

    public void onDestroy(Context context) { }

    public void onBackPressed(Context context) { }

    public void onNewIntent(Context context, Intent intent) { }

    public void onSaveInstanceState(Context context, Bundle outState) { }

    public void onRestoreInstanceState(Context context, Bundle savedInstanceState) { }
}
