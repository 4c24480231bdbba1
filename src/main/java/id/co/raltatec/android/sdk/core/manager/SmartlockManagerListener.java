/*
 * Callbacks for storing, retrieving and deleting a Play Services Credential. Each reports an error
 * code, and retrieval also carries a request code.
 */
package id.co.raltatec.android.sdk.core.manager;

import com.google.android.gms.auth.api.credentials.Credential;

import id.co.raltatec.android.common.TError;

public interface SmartlockManagerListener {
    void onCredentialStored(TError aError, Credential aCredential);

    void onCredentialRetrieved(TError aError, Credential aCredential, int aRequestCode);

    void onCredentialDeleted(TError aError, Credential aCredential);
}
