// Stand-in for Google Play services' CredentialsApi (Play services is not on this machine): Smart Lock
// credentials kept in memory, keyed by id; a request returns the one saved last.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public class CredentialsApi {
    private final Map<String, Credential> mCredentials = new LinkedHashMap<>();

    public synchronized PendingResult<Status> save(GoogleApiClient aClient, Credential aCredential) {
        mCredentials.remove(aCredential.getId());
        mCredentials.put(aCredential.getId(), aCredential);
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS, "saved"));
    }

    public synchronized PendingResult<Status> delete(GoogleApiClient aClient, Credential aCredential) {
        boolean lFound = mCredentials.remove(aCredential.getId()) != null;
        return new PendingResult<>(lFound ? new Status(CommonStatusCodes.SUCCESS, "deleted")
                : new Status(CommonStatusCodes.ERROR, "no such credential"));
    }

    /**
     * Returns the last saved credential that has a password, and the client is ignored; Play
     * services instead asks the user to choose when several credentials match.
     */
    public synchronized PendingResult<CredentialRequestResult> request(GoogleApiClient aClient, CredentialRequest aRequest) {
        Credential lLast = null;
        for (Credential lCredential : mCredentials.values()) {
            if (lCredential.getPassword() != null && aRequest.isPasswordLoginSupported()) {
                lLast = lCredential;
            }
        }
        Status lStatus = lLast != null ? new Status(CommonStatusCodes.SUCCESS, "found")
                : new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "no saved credential");
        return new PendingResult<>(new CredentialRequestResult(lStatus, lLast));
    }
}
