// Stand-in for Google Play services' Status (Play services is not on this machine): a status code, message
// and optional resolution.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class Status implements Result {
    private final int mStatusCode;
    private final String mStatusMessage;
    private final PendingIntent mResolution;

    public Status(int aStatusCode, String aStatusMessage, PendingIntent aResolution) {
        mStatusCode = aStatusCode;
        mStatusMessage = aStatusMessage;
        mResolution = aResolution;
    }

    public Status(int aStatusCode, String aStatusMessage) {
        this(aStatusCode, aStatusMessage, null);
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    public boolean isSuccess() {
        return mStatusCode <= CommonStatusCodes.SUCCESS;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    public void startResolutionForResult(Activity aActivity, int aRequestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            aActivity.startIntentSenderForResult(mResolution.getIntentSender(), aRequestCode, null, 0, 0, 0);
        }
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
