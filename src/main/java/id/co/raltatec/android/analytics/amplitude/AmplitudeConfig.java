/*
 * Reads the Amplitude API key and two boolean switches through ManifestReader and caches them in
 * one process-wide instance. getInstance builds the object on its first call with the given
 * context, and every later call returns that same object whatever context is passed, so the
 * settings stay fixed for the life of the process. A missing or empty API key makes construction
 * throw, so nothing is cached and the next call tries again.
 */
package id.co.raltatec.android.analytics.amplitude;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

public class AmplitudeConfig extends ManifestReader {

    private static final String TAG = "AmplitudeConfig";
    /**
     * Keys take the form "<package>.<name>", e.g.
     * "id.co.raltatec.android.analytics.amplitude.API_KEY".
     */
    private static final String API_KEY = "id.co.raltatec.android.analytics.amplitude.API_KEY";
    private static final String ENABLE_LOGGING = "id.co.raltatec.android.analytics.amplitude.ENABLE_LOGGING";
    private static final String TRACK_SESSION_EVENTS = "id.co.raltatec.android.analytics.amplitude.TRACK_SESSION_EVENTS";
    private static AmplitudeConfig sInstance = null;

    private String mApiKey;
    private boolean mEnableLogging;
    private boolean mTrackSessionEvents;

    private AmplitudeConfig(Context context) {
        if (context == null) {
            throw new NullPointerException("The context parameter is null.");
        }
        String apiKey = getString(context, API_KEY);
        // Null and empty both count as missing; construction fails here before any field is set,
        // so a half-filled instance is never cached.
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("The AppsFlyer " + API_KEY + " configuration setting is null or invalid.");
        }
        mApiKey = apiKey;
        NLog.d(TAG, "Retrieved " + API_KEY + " setting value");

        mEnableLogging = getBoolean(context, ENABLE_LOGGING);
        mTrackSessionEvents = getBoolean(context, TRACK_SESSION_EVENTS);

    }

    public static AmplitudeConfig getInstance(Context context) {
        // Only the first successful call reads the manifest; a context passed later is ignored.
        if (sInstance == null) {
            sInstance = new AmplitudeConfig(context);
        }
        return sInstance;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public boolean getEnableLogging() { return mEnableLogging; }

    public boolean getTrackSessionEvents() { return mTrackSessionEvents; }
}
