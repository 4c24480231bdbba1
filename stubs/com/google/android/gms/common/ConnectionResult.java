// Stand-in for Google Play services' ConnectionResult (Play services is not on this machine): why a client
// could not connect, with an optional resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Only SUCCESS and SERVICE_MISSING are defined here, while Play services' ConnectionResult defines
 * many more error codes.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int mErrorCode;
    private final PendingIntent mResolution;
    private final String mErrorMessage;

    public ConnectionResult(int aErrorCode, PendingIntent aResolution, String aErrorMessage) {
        mErrorCode = aErrorCode;
        mResolution = aResolution;
        mErrorMessage = aErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean hasResolution() {
        return mErrorCode != SUCCESS && mResolution != null;
    }

    public void startResolutionForResult(Activity aActivity, int aRequestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            aActivity.startIntentSenderForResult(mResolution.getIntentSender(), aRequestCode, null, 0, 0, 0);
        }
    }
}
