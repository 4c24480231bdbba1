// Stand-in for Google Play services' Status (Play services is not on this machine): a status code and message;
// the stand-in's statuses carry no resolution.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public final class Status implements Result {
    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int aStatusCode, String aStatusMessage) {
        mStatusCode = aStatusCode;
        mStatusMessage = aStatusMessage;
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
        return false;
    }

    /** Without a resolution there is nothing to start. */
    public void startResolutionForResult(Activity aActivity, int aRequestCode) throws IntentSender.SendIntentException {
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
