/*
 * getInstance builds the instance on its first call and returns it afterwards, ignoring later
 * context arguments. The constructor reads four metadata keys through ManifestReader helpers, with
 * defaults for the project number and currency. It throws on a null context or a missing dev key;
 * then sInstance stays null and the next getInstance call reads the manifest again.
 */
package id.co.raltatec.android.analytics.appsflyer;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

/**
 * Reads AppsFlyer settings from manifest metadata ("id.co.raltatec.android.analytics.appsflyer.<NAME>") and
 * caches one instance for the process. Only DEV_KEY is required.
 */
public class AppsFlyerConfig extends ManifestReader {
    private static final String TAG = "AppsFlyerConfig";
    private static final String PACKAGE = "id.co.raltatec.android.analytics.appsflyer";
    private static final String DEV_KEY = PACKAGE + ".DEV_KEY";
    private static final String GCM_PROJECT_NUMBER = PACKAGE + ".GCM_PROJECT_NUMBER";
    private static final String CURRENCY = PACKAGE + ".CURRENCY";
    private static final String ENABLE_HTTP_FALLBACK = PACKAGE + ".ENABLE_HTTP_FALLBACK";
    /**
     * Stays null after a failed construction, so each later call retries.
     */
    private static AppsFlyerConfig sInstance = null;

    private String mDevKey;
    private String mGCMProjectNumber;
    private String mCurrency;
    private boolean mEnableHttpFallback;

    private AppsFlyerConfig(Context context) {
        if (context == null) {
            throw new NullPointerException("The context parameter is null.");
        }
        mDevKey = getString(context, DEV_KEY);
        // An empty string is rejected as well as a missing key.
        if (mDevKey == null || mDevKey.isEmpty()) {
            throw new IllegalArgumentException("The AppsFlyer " + DEV_KEY + " configuration setting is null or invalid.");
        }
        NLog.d(TAG, "Retrieved " + DEV_KEY + " setting value");
        mGCMProjectNumber = getString(context, GCM_PROJECT_NUMBER, "");
        // Any non-empty metadata value is used as given; only an absent one falls back to "IDR".
        mCurrency = getString(context, CURRENCY, "IDR");
        mEnableHttpFallback = getBoolean(context, ENABLE_HTTP_FALLBACK);
    }

    public static AppsFlyerConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppsFlyerConfig(context);
        }
        return sInstance;
    }

    public String getDevKey() { return mDevKey; }

    /** "" when not set. */
    public String getGCMProjectNumber() { return mGCMProjectNumber; }

    /** "IDR" when not set. */
    public String getCurrency() { return mCurrency; }

    public boolean getEnableHttpFallback() { return mEnableHttpFallback; }
}
