/*
 * getInstance reads both settings on its first successful call and returns the same instance
 * afterwards; a missing setting throws and leaves sInstance null for a retry.
 */
package id.co.raltatec.android.analytics.chartboost;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;

/**
 * Reads the Chartboost app id and signature from manifest metadata
 * ("id.co.raltatec.android.analytics.chartboost.<NAME>") and caches one instance for the process.
 */
public class ChartBoostConfig extends ManifestReader {
    private static final String PACKAGE = "id.co.raltatec.android.analytics.chartboost";
    private static final String APP_ID = PACKAGE + ".APP_ID";
    private static final String APP_SIGNATURE = PACKAGE + ".APP_SIGNATURE";
    private static ChartBoostConfig sInstance = null;

    private String mAppId;
    private String mAppSignature;

    /** Throws IllegalArgumentException when either setting is missing or empty. */
    private ChartBoostConfig(Context context) {
        // APP_ID is checked first, so when both settings are missing the exception names APP_ID.
        mAppId = required(context, APP_ID);
        mAppSignature = required(context, APP_SIGNATURE);
    }

    /**
     * Rejects both null and "", naming the full metadata key in the message.
     */
    private static String required(Context context, String key) {
        String value = getString(context, key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("The Chartboost " + key + " configuration setting is null or invalid.");
        }
        return value;
    }

    public static ChartBoostConfig getInstance(Context context) {
        // Later calls return the cached instance and ignore their context argument.
        if (sInstance == null) {
            sInstance = new ChartBoostConfig(context);
        }
        return sInstance;
    }

    public String getAppId() { return mAppId; }

    public String getAppSignature() { return mAppSignature; }
}
