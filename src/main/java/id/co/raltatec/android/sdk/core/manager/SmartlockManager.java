/*
 * Wraps the Play services Credentials API to retrieve, save and delete password credentials for
 * one host activity, reporting outcomes to a SmartlockManagerListener. Each public request first
 * checks Play services and the context type. It then records the pending task in mSmartLockTask
 * and asks initApiClient for a connected client. If the client is still connecting, onConnected
 * replays the task once the connection is up, and onConnectionFailed or onConnectionSuspended
 * report a failure instead. When the API needs the user, through a save prompt or an account
 * picker, the result comes back through the host activity, which must forward it to
 * onActivityResult. All state lives in one shared instance whose context and listener are replaced
 * on each getInstance call.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.Constants;

/**
 * Warning : activity main must have onActivityResult() to receive callback from smartlock.
 * And from there; we have to call the method of onActivityResult in SmartLockManager.
 * <p>
 */
public class SmartlockManager
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String KTag = "MGSDK.SmartlockManager";

    public enum SmartLockTask {RETRIEVE, STORE, DELETE}

    private static SmartlockManager mInstance;

    /**
     * Must be a FragmentActivity for the client to be built, and the resolution paths also cast it
     * to Activity to show the prompt or the picker.
     */
    private Context mContext;
    /**
     * The task waiting for a connection, or null when none is pending. onConnected,
     * onConnectionFailed and onConnectionSuspended read it to decide what to replay or report.
     */
    private SmartLockTask mSmartLockTask;
    /**
     * Request code of the latest retrieve. It is echoed back in each retrieve callback, including
     * the one sent from onActivityResult after the account picker.
     */
    private int mRetrievedRequestCode;
    /**
     * Saved with mRetrievedRequestCode so that onConnected can replay the same retrieve.
     */
    private boolean mRetrieveLastAccountOnly = false;
    private SmartlockManagerListener mListener;

    /**
     * Credential of the latest store, or of the latest delete built from account fields.
     * onConnected replays it, and onActivityResult reports it after a successful save prompt.
     */
    private Credential mTempCredential;

    private SmartlockManager() {
    }

    /**
     * Lazily creates the single shared instance and overwrites its context and listener on each
     * call, so callbacks from requests already in flight go to the latest listener.
     */
    public static SmartlockManager getInstance(
            Context aContext,
            SmartlockManagerListener aListener) {
        if (mInstance == null) {
            mInstance = new SmartlockManager();
        }
        mInstance.mContext = aContext;
        mInstance.mListener = aListener;
        return mInstance;
    }

    /**
     * Created on first use by initApiClient and kept across requests. stopAutoManage drops it so
     * that the next request builds a fresh one.
     */
    private GoogleApiClient mCredentialsApiClient;

    /**
     * Returns true only when already connected, and then clears mSmartLockTask, as the caller
     * carries its task out at once. Otherwise it starts connecting and returns false, and
     * onConnected later re-runs whatever mSmartLockTask names. Callers must set mSmartLockTask
     * before calling this.
     */
    public boolean initApiClient() {
        if (mCredentialsApiClient == null) {
            // enableAutoManage ties the client to the activity's lifecycle under client id 0. The
            // cast fails for a context that is not a FragmentActivity, which isSmartLockAvailable
            // screens out before any task gets here.
            mCredentialsApiClient = new GoogleApiClient.Builder(mContext)
                    .addConnectionCallbacks(this)
                    .enableAutoManage((FragmentActivity) mContext, 0, this)
                    .addApi(Auth.CREDENTIALS_API)
                    .build();
        }
        if (!mCredentialsApiClient.isConnected()) {
            NLog.d(KTag, "connecting");
            // connect is asynchronous, and its outcome arrives through onConnected,
            // onConnectionFailed or onConnectionSuspended.
            mCredentialsApiClient.connect();
            return false;
        }
        // Cleared here so that a later connection event does not replay a task the caller is about
        // to run right away.
        mSmartLockTask = null;
        return true;
    }

    /**
     * Detaches the client from the activity and forgets it, but only while it is connected; an
     * unconnected client is kept as is.
     */
    private void stopAutoManage() {
        NLog.d(KTag, "stopAutoManage()");
        if ((mCredentialsApiClient != null) && mCredentialsApiClient.isConnected()) {
            NLog.d(KTag, "stopAutoManage() called");
            mCredentialsApiClient.stopAutoManage((FragmentActivity) mContext);
            mCredentialsApiClient = null;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        NLog.d(KTag, "onConnectionFailed: getErrorCode: " + connectionResult.getErrorCode());
        NLog.d(KTag, "onConnectionFailed: getErrorMessage: " + connectionResult.getErrorMessage());
        // Reports the failure to whichever task was pending, which a later connection then does
        // not replay. When no task is pending, mSmartLockTask is null and nobody is told.
        if (mSmartLockTask == SmartLockTask.RETRIEVE) {
            mListener.onCredentialRetrieved(TError.KErrCouldNotConnect, null, mRetrievedRequestCode);
        } else if (mSmartLockTask == SmartLockTask.DELETE) {
            mListener.onCredentialDeleted(TError.KErrCouldNotConnect, null);
        } else if (mSmartLockTask == SmartLockTask.STORE) {
            mListener.onCredentialStored(TError.KErrCouldNotConnect, null);
        }
        mSmartLockTask = null;
    }

    @Override
    public void onConnected(Bundle aBundle) {
        // Resumes the task that was waiting for the connection, if any. DELETE and STORE replay
        // mTempCredential, which the last delete or store call set.
        if (mSmartLockTask == SmartLockTask.RETRIEVE) {
            retrieveSmartlockCredentials(mRetrieveLastAccountOnly, mRetrievedRequestCode);
        } else if (mSmartLockTask == SmartLockTask.DELETE) {
            deleteSmartLockCredential(mTempCredential);
        } else if (mSmartLockTask == SmartLockTask.STORE) {
            storeSmartlockCredential(mTempCredential);
        }
    }

    @Override
    public void onConnectionSuspended(int aCause) {
        // Unlike onConnectionFailed, this leaves mSmartLockTask set, so if the client reconnects,
        // onConnected replays the same task.
        NLog.d(KTag, "onConnectionSuspended()");
        if (mSmartLockTask == SmartLockTask.RETRIEVE) {
            mListener.onCredentialRetrieved(TError.KErrCouldNotConnect, null, mRetrievedRequestCode);
        } else if (mSmartLockTask == SmartLockTask.DELETE) {
            mListener.onCredentialDeleted(TError.KErrCouldNotConnect, null);
        } else if (mSmartLockTask == SmartLockTask.STORE) {
            mListener.onCredentialStored(TError.KErrCouldNotConnect, null);
        }
    }

    /**
     * Treats Smart Lock as available only when the installed Play services version code reaches
     * the minimum below and the context is a FragmentActivity, which initApiClient requires.
     */
    private boolean isSmartLockAvailable() {
        long googleVersion = 0;

        // minimum Google Play services version code required
        long minExpectedGoogleVersion = 8298000;

        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.gms", 0);
            // If Play services is not installed, the lookup throws, googleVersion stays 0 and the
            // check below fails.
            googleVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if ((googleVersion >= minExpectedGoogleVersion) &&
                (mContext instanceof FragmentActivity)) {
            NLog.d(KTag, "Smart lock available");
            return true;
        }
        NLog.d(KTag, "Smart lock not available");
        return false;
    }

    /**
     * Delete the SmartLock credential
     */
    public void deleteSmartLockCredential(
            String aName,
            String aPassword,
            String aAccountType,
            Uri aProfilePictureUri) {
        // A null or empty name or password ends the request with KErrNotReady, before any
        // availability check.
        if ((aName == null) || (aPassword == null) ||
                (aName.length() == 0) || (aPassword.length() == 0)) {
            // no account info to delete
            mListener.onCredentialDeleted(TError.KErrNotReady, null);
            return;
        }
        if (!isSmartLockAvailable()) {
            // deny
            mListener.onCredentialDeleted(TError.KErrAccessDenied, null);
            return;
        }
        // construct the credential object and the do delete
        Credential.Builder credentialBuilder =
                new Credential.Builder(aName)
                        .setName(aName)
                        .setPassword(aPassword);
        if (aAccountType != null) {
            credentialBuilder.setAccountType(aAccountType);
        }
        if (aProfilePictureUri != null) {
            credentialBuilder.setProfilePictureUri(aProfilePictureUri);
        }
        // Kept so that onConnected can replay this delete if the client is still connecting. The
        // credential id here is the name.
        mTempCredential = credentialBuilder.build();
        deleteSmartLockCredential(mTempCredential);
    }

    /**
     * Acts only once connected. When initApiClient starts a connection it returns false and
     * nothing is reported here; onConnected later calls back in with mTempCredential.
     */
    private void deleteSmartLockCredential(final Credential aCredential) {
        if (!isSmartLockAvailable()) {
            // deny
            mListener.onCredentialDeleted(TError.KErrAccessDenied, null);
            return;
        }

        mSmartLockTask = SmartLockTask.DELETE;
        if (initApiClient()) {
            // A null credential is reported as KErrNotFound without calling the API.
            if (aCredential == null) {
                NLog.d(KTag, "nothing to delete");
                mListener.onCredentialDeleted(TError.KErrNotFound, aCredential);
            } else {
                // The result callback reports KErrNone with the deleted credential on success and
                // KErrGeneral otherwise.
                Auth.CredentialsApi.delete(mCredentialsApiClient, aCredential).setResultCallback(new ResultCallback<Result>() {
                    @Override
                    public void onResult(Result result) {
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                            NLog.d(KTag, "delete the requested credentials success");
                            mListener.onCredentialDeleted(TError.KErrNone, aCredential);
                        } else {
                            NLog.d(KTag, "delete the requested credentials failed");
                            mListener.onCredentialDeleted(TError.KErrGeneral, aCredential);
                        }
                    }
                });
            }
        }
    }

    /**
     * Store the SmartLock credential
     */
    public void storeSmartlockCredential(String aId, String aName, String aPassword) {
        storeSmartlockCredential(aId, aName, aPassword, null, null);
    }

    public void storeSmartlockCredential(
            String aId,
            String aName,
            String aPassword,
            String aAccountType,
            Uri aProfilePictureUri) {
        // A null id falls back to the name, so storeSmartlockCredential(null, "user1", "pw") saves
        // a credential whose id is "user1".
        if (aId == null) {
            aId = aName;
        }
        // Checked after the id fallback, so a null id with a null name still fails here with
        // KErrNotReady.
        if ((aName == null) || (aPassword == null) ||
                (aName.length() == 0) || (aPassword.length() == 0)) {
            // no account info to store
            mListener.onCredentialStored(TError.KErrNotReady, null);
            return;
        }
        if (!isSmartLockAvailable()) {
            // deny
            mListener.onCredentialStored(TError.KErrAccessDenied, null);
            return;
        }
        // construct the credential object and the do save
        Credential.Builder credentialBuilder =
                new Credential.Builder(aId)
                        .setName(aName)
                        .setPassword(aPassword);
        if (aAccountType != null) {
            credentialBuilder.setAccountType(aAccountType);
        }
        if (aProfilePictureUri != null) {
            credentialBuilder.setProfilePictureUri(aProfilePictureUri);
        }
        mTempCredential = credentialBuilder.build();
        storeSmartlockCredential(mTempCredential);
    }

    /**
     * Availability is checked again here because this overload is public too and is the one
     * onConnected replays.
     */
    public void storeSmartlockCredential(final Credential aCredential) {
        if (!isSmartLockAvailable()) {
            // deny
            mListener.onCredentialStored(TError.KErrAccessDenied, null);
            return;
        }
        NLog.d(KTag, "do save smartlock");

        // Set before connecting so that onConnected and onActivityResult both see this credential.
        mTempCredential = aCredential;
        mSmartLockTask = SmartLockTask.STORE;
        if (initApiClient()) {
            // On success, KErrNone is reported at once. On a failure that has a resolution, the
            // save prompt is shown and the outcome arrives later in onActivityResult under the
            // store request code. Any other failure reports KErrGeneral.
            Auth.CredentialsApi.save(mCredentialsApiClient, aCredential).setResultCallback(new ResultCallback<Result>() {
                @Override
                public void onResult(Result result) {
                    NLog.d(KTag, "Auth.CredentialsApi.save: onResult");
                    Status status = result.getStatus();
                    if (status.isSuccess()) {
                        NLog.d(KTag, "Auth.CredentialsApi.save: onResult Success");
                        mListener.onCredentialStored(TError.KErrNone, aCredential);
                    } else {
                        NLog.d(KTag, "Auth.CredentialsApi.save: onResult Not Success");
                        // Try to resolve the save request. This will prompt the user if
                        // the credential is new.
                        if (status.hasResolution()) {
                            try {
                                NLog.d(KTag, "status.hasResolution()");
                                status.startResolutionForResult((Activity) mContext, Constants.KMgSmartlockStoreRequestCode);
                            } catch (IntentSender.SendIntentException e) {
                                NLog.e(KTag, "STATUS: Failed to send resolution.", e);
                                mListener.onCredentialStored(TError.KErrGeneral, aCredential);
                            }
                        } else {
                            // invoke on fail save credential
                            mListener.onCredentialStored(TError.KErrGeneral, aCredential);
                        }
                    }
                }
            });
        }
    }

    /**
     * The account picker always uses the retrieve activity request code, and onActivityResult
     * reports its result with aRequestCode. With aLastAccountOnly true the user is never prompted,
     * and any failure is reported as KErrNotFound.
     */
    public void retrieveSmartlockCredentials(final boolean aLastAccountOnly, final int aRequestCode) {
        // A denied request reports KErrAccessDenied and leaves the pending task and the saved
        // request settings unchanged.
        if (!isSmartLockAvailable()) {
            // deny
            mListener.onCredentialRetrieved(TError.KErrAccessDenied, null, aRequestCode);
            return;
        }

        // Saved before connecting so that onConnected can replay the same request and
        // onActivityResult can echo the request code.
        mRetrieveLastAccountOnly = aLastAccountOnly;
        mRetrievedRequestCode = aRequestCode;
        mSmartLockTask = SmartLockTask.RETRIEVE;

        // This only logs; both codes, and any other code, take the same path below.
        if (aRequestCode == Constants.KMgSmartlockRetrieveRequestCode) {
            NLog.d(KTag, "retrieve SmartLock Credentials");
        } else if (aRequestCode == Constants.KMgSmartlockStoreRequestCode) {
            NLog.d(KTag, "retrieve for storing SmartLock Credentials");
        }

        if (initApiClient()) {
            // Requests password-based credentials.
            CredentialRequest credentialRequest = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .build();
            Auth.CredentialsApi.request(mCredentialsApiClient, credentialRequest).setResultCallback(
                    new ResultCallback<CredentialRequestResult>() {
                        @Override
                        public void onResult(CredentialRequestResult credentialRequestResult) {
                            if (credentialRequestResult.getStatus().isSuccess()) {
                                NLog.d(KTag, "retrieve Old SmartLock Credentials success");
                                mListener.onCredentialRetrieved(TError.KErrNone, credentialRequestResult.getCredential(), aRequestCode);
                            } else {
                                if (!aLastAccountOnly) {
                                    NLog.d(KTag, "doLoginSmartlock is not success");
                                    Status status = credentialRequestResult.getStatus();
                                    // Only RESOLUTION_REQUIRED leads to the picker. Other failure
                                    // codes, and a picker that fails to launch, end in
                                    // KErrNotFound.
                                    if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                        NLog.d(KTag, "need resolution");
                                        try {
                                            // The picker result goes to the host activity, which
                                            // must pass it to onActivityResult, so no callback is
                                            // sent from here.
                                            status.startResolutionForResult((Activity) mContext, Constants.KMgSmartlockRetrieveRequestCode);
                                            // return cause of retrieved credential will catch on onActivityResult
                                            return;
                                        } catch (IntentSender.SendIntentException e) {
                                            NLog.e(KTag, "STATUS: Failed to send resolution." + e);
                                            mListener.onCredentialRetrieved(TError.KErrNotFound, null, aRequestCode);
                                            return;
                                        }
                                    }
                                    NLog.e(KTag, "STATUS: Unsuccessful credential request.");
                                }
                                NLog.d(KTag, "retrieve Old SmartLock Credentials failed");
                                mListener.onCredentialRetrieved(TError.KErrNotFound, null, aRequestCode);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Must be called from the host activity's onActivityResult. A request code other than the store
     * or retrieve one is ignored without a callback.
     */
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        NLog.d(KTag, "onActivityResult Called");
        // On success, the store result reports mTempCredential; on any other result code, it
        // reports KErrGeneral with a null credential.
        if (aRequestCode == Constants.KMgSmartlockStoreRequestCode) {
            if (aResultCode == Activity.RESULT_OK) {
                NLog.d(KTag, "onActivityResult - Constants.KMgSmartlockStoreRequestCode - Success");
                // Reports the credential of the last store call, not one taken from aData.
                mListener.onCredentialStored(TError.KErrNone, mTempCredential);
            } else {
                NLog.d(KTag, "onActivityResult - Constants.KMgSmartlockStoreRequestCode - Abort");
                mListener.onCredentialStored(TError.KErrGeneral, null);
            }
        } else if (aRequestCode == Constants.KMgSmartlockRetrieveRequestCode) {
            if (aResultCode == Activity.RESULT_OK) {
                // The picked credential is read from the result intent under Credential.EXTRA_KEY.
                // The callback carries mRetrievedRequestCode, not the picker's own request code.
                Credential credential = aData.getParcelableExtra(Credential.EXTRA_KEY);
                mListener.onCredentialRetrieved(TError.KErrNone, credential, mRetrievedRequestCode);
            } else {
                mListener.onCredentialRetrieved(TError.KErrNotFound, null, mRetrievedRequestCode);
            }
        }
    }

}
