// Stand-in for Google Play services' CredentialRequestResult (Play services is not on this machine).
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class CredentialRequestResult implements Result {
    private final Status mStatus;
    private final Credential mCredential;

    public CredentialRequestResult(Status aStatus, Credential aCredential) {
        mStatus = aStatus;
        mCredential = aCredential;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public Credential getCredential() {
        return mCredential;
    }
}
