/*
 * Logs a player in by posting a stored token to the authentication service and reporting the
 * outcome through a listener. authenticateForLogin or authenticateMgTokenL picks the token, and
 * doAuthenticate posts it. The HTTP callback reaches OnComplete with a task index, which routes to
 * handleAuthenticateMgToken or to the profile picture handler. On success the member is persisted,
 * session events fire, a shared account record is saved, a profile picture may be fetched, and a
 * reduced member is handed to the listener. Smartlock callbacks can also start authentication,
 * using a retrieved credential's password as the token.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.auth.api.credentials.Credential;

import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor;
import id.co.raltatec.android.gameservices.MgPlayerStats;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SAccount;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.AuthenticationResponse;

import java.nio.channels.NotYetBoundException;

public class AuthenticationManager implements
        SmartlockManagerListener {

    /* Debugging */

    private static final String KTag = "MGSDK.AuthenticationManager";

    /**
     * Task indices that each request callback passes back into OnComplete, so one entry point can
     * choose the handler for the response.
     */
    private static final int KHttpTaskIndexAuthenticateMgToken = 0;
    private static final int KHttpTaskIndexDownloadProfilePicture = 1;

    private Activity mActivity;
    private AuthenticationManagerListener mAuthListener;
    /**
     * Member from the last successful authentication, kept so the picture handler, which runs
     * later on the download callback, can name the file and attach the bitmap.
     */
    private SMember mMember;
    private SharedPreferencesManager mPrefsManager;
    private SharedSettingsManager mSharedSettingsMgr;

    /**
     * Token sent in the last attempt; it stays empty until authenticateMgTokenL loads one.
     */
    private String mFirstMgToken = "";
    /**
     * Source recorded on the member. A smartlock retrieval sets it before the request; when it is
     * still null, handleAuthenticateMgToken fills it from preferences or with "unknown".
     */
    private String mLoginSource;

    /**
     * Set only by authenticateForLogin; it makes the wrapping listener hide the loading dialog
     * before forwarding a result.
     */
    private boolean mForLogin = false;

    public AuthenticationManager(final Activity aActivity, final AuthenticationManagerListener aListener) {
        mActivity = aActivity;
        mAuthListener = aListener;
        mPrefsManager = SharedPreferencesManager.getInstance(mActivity);
        mSharedSettingsMgr = SharedSettingsManager.getInstance(mActivity);

        // Replaces the listener just stored with a wrapper, so every result from this class passes
        // through here before reaching aListener. aListener is called without a null check, so
        // callers must supply one.
        mAuthListener = new AuthenticationManagerListener() {
            @Override
            public void onAuthenticated(TError aError, String aMessage, SMember aMember) {
                if(mForLogin){
                    SdkUtils.hideLoadingDialog(mActivity);
                }
                aListener.onAuthenticated(aError, aMessage, aMember);
            }
        };
    }

    /**
     * Shows the connecting dialog, then posts the token; the reply comes back through OnComplete
     * tagged as the authenticate task. The dialog is hidden by the wrapper only when mForLogin is
     * set.
     */
    private void doAuthenticate(String aToken){
        NLog.d(KTag, "authenticateMgTokenL - sending request");
        SdkUtils.showConnectingToPlatformDialog(mActivity, true);

        MgSdkOkHttp3RequestFactory.getInstance(mActivity).postMgTokenAuthenticationRequestPckg(aToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                OnComplete(KHttpTaskIndexAuthenticateMgToken, aStatusCode, aResponse);
            }
        });
    }

    /**
     * A stored source of "line" reports KErrGeneral at once, with no request; any other source,
     * including none, goes on to token authentication.
     */
    public void authenticateForLogin(){
        mForLogin = true;

        String loginSource = mPrefsManager.loadLoginSource();
        ManifestData.getLineAppId(mActivity);

        if(loginSource != null && loginSource.equals("line")) {
            mAuthListener.onAuthenticated(TError.KErrGeneral, "", null);
        }
        else {
            authenticateMgTokenL();
        }
    }

    public void authenticateMgTokenL() {
        if (mAuthListener == null) {
            NLog.d(KTag, "authenticateMgTokenL - mAuthListener is null");
            throw new NotYetBoundException();
        }

        // Token preference: the stored platform token first, and the play-now token only when that
        // one is null or empty. For example, platform "" and play-now "abc" sends "abc".
        mFirstMgToken = mPrefsManager.loadMgToken();
        NLog.d(KTag, "authenticateMgTokenL - mFirstMgToken is empty: " + (mFirstMgToken == null || mFirstMgToken.isEmpty()));
        if (mFirstMgToken == null || mFirstMgToken.isEmpty()) {
            String playNowToken = mPrefsManager.loadPlayNowToken();
            NLog.d(KTag, "authenticateMgTokenL - playNowToken is empty: " + (playNowToken == null || playNowToken.isEmpty()));
            if (playNowToken != null && !playNowToken.isEmpty()) {
                mFirstMgToken = playNowToken;
            }
        }

        // With neither token available, no request is made and KErrAccessDenied is reported.
        if ((mFirstMgToken == null) || (mFirstMgToken.length() == 0)) {
            NLog.d(KTag, "authenticateMgTokenL - mg_token is null");
            mAuthListener.onAuthenticated(TError.KErrAccessDenied, "", null);
        } else {
            doAuthenticate(mFirstMgToken);
        }
    }

    /**
     * An authentication response that fails validation is reported as KErrBadDescriptor. A failed
     * picture download is dropped: the login it follows has been reported already.
     */
    public void OnComplete(int aIndex, int aStatusCode, byte[] aResponse) {
        NLog.d(KTag, "OnComplete");
        // A non-null message marks the response as failed; it covers both HTTP status and body
        // checks.
        String errorMessage = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
        if (errorMessage != null) {
            if (aIndex == KHttpTaskIndexAuthenticateMgToken) {
                mAuthListener.onAuthenticated(TError.KErrBadDescriptor, "", null);
            }
            return;
        }

        // Indices other than the two known tasks fall through and are ignored.
        switch (aIndex) {
            case KHttpTaskIndexAuthenticateMgToken:
                handleAuthenticateMgToken(aResponse);
                break;

            case KHttpTaskIndexDownloadProfilePicture:
                handleDownloadProfilePictureRequest(aResponse);
                break;
        }
    }

    private void handleAuthenticateMgToken(byte[] aResponse) {
        NLog.d(KTag, "handleAuthenticateMgToken()");

        // Handle Response
        AuthenticationResponse authResponse = MgSdkResponseParser.ToResponse(aResponse, AuthenticationResponse.class);
        NLog.d(KTag, "taResponse=" + authResponse);
        // A body that cannot be parsed into an AuthenticationResponse is reported as
        // KErrBadDescriptor.
        if (authResponse == null) {
            mAuthListener.onAuthenticated(TError.KErrBadDescriptor, "", null);
            return;
        }

        NLog.d(KTag, "taResponse.error=" + authResponse.getError());

        // Server error codes map as follows: access denied and unknown pass through unchanged, and
        // any other nonzero code becomes KErrGeneral.
        int err = authResponse.getError();
        if (err != TError.KErrNone.Number()) {
            if(err == TError.KErrAccessDenied.Number())
                mAuthListener.onAuthenticated(TError.KErrAccessDenied, "", null);
            else if(err == TError.KErrUnknown.Number())
                mAuthListener.onAuthenticated(TError.KErrUnknown, "", null);
            else
                mAuthListener.onAuthenticated(TError.KErrGeneral, "", null);
            return;
        }

        NLog.d(KTag, "handleAuthenticateMgToken::OnComplete - error: " + authResponse.getError());
        NLog.d(KTag, "handleAuthenticateMgToken::OnComplete - message: " + authResponse.getMessage());

        SMember member = authResponse.getMember();
        // A success reply without a member is reported as KErrCorrupt.
        if (member == null) {
            NLog.d(KTag, "member==null");
            mAuthListener.onAuthenticated(TError.KErrCorrupt, "", null);
            return;
        }

        // For play-now logins, the temporary-guest flag comes from preferences and overrides what
        // the server sent.
        if(mPrefsManager.loadIsLoginFromPlayNow()){
            member.setIsTemporaryGuest(mPrefsManager.loadPlayNowIsTemporaryGuest());
        }

        // Keeps a source set earlier, such as "smartlock". Otherwise it takes the stored source,
        // and "unknown" if none is stored.
        String loginSource = mPrefsManager.loadLoginSource();
        if (mLoginSource == null && loginSource != null){
            mLoginSource = loginSource;
        }
        else if (mLoginSource == null){
            mLoginSource = "unknown";
        }


        NLog.d(KTag, "handleAuthenticateMgToken::OnComplete = login_source: " + mLoginSource);
        member.setLoginSource(mLoginSource);
        NLog.d(KTag, "handleAuthenticateMgToken::OnComplete - member.id: " + member.getId());
        NLog.d(KTag, "handleAuthenticateMgToken::OnComplete - member.token received: " + (member.getToken() != null));

        // The order matters: the previous session is finished, then user data is cleared before
        // the new member is saved, so old data cannot mix with new. The last server is reset, so a
        // server must be chosen again before server-bound actions, and the login event fires last.
        RaltatecAndroidSdk.getInstance(mActivity).events().onFinishUserSession();
        mPrefsManager.clearUserData();
        mPrefsManager.saveMember(member);
        mPrefsManager.saveLastServer(null);
        RaltatecAndroidSdk.getInstance(mActivity).events().onLogin(mLoginSource);
        mPrefsManager.saveLoginRatingCounter(mPrefsManager.loadLoginRatingCounter() + 1);


        // The shared account carries the username, token, game name, current time, guest flag,
        // play-now flag and stored login source.
        mSharedSettingsMgr.saveSharedAccount(new SAccount(member.getUsername(),
                member.getToken(), ManifestData.getGameName(mActivity),
                NDateTimeUtils.GetCurrentDateTime(), member.isTemporaryGuest(), mPrefsManager.loadIsLoginFromPlayNow(), mPrefsManager.loadLoginSource()));

        NLog.d(KTag, "OnComplete - finishing");
        // The welcome name is read from preferences after the member has been saved.
        SdkUtils.showTopToast(mActivity, String.format(mActivity.getString(SdkUtils.msgWelcomeUsername), mPrefsManager.loadLastFullname()));

        mMember = member;
        if (member.getImageUrl() != null && member.getImageUrl().length() > 0) {
            // The file name comes from the image URL, and the download is skipped when a file of
            // that name already exists.
            String pictureName = SdkUtils.getFileNameFromUrl(mMember.getImageUrl());
            if (!SdkUtils.isFileExist(mActivity, pictureName)) {
                NLog.d(KTag, "Download profile picture for GET url - " + member.getImageUrl());
                MgSdkOkHttp3RequestFactory.getInstance(mActivity).getImageRequestPckg(member.getImageUrl(), new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        OnComplete(KHttpTaskIndexDownloadProfilePicture, aStatusCode, aResponse);
                    }
                });
            } else {
                NLog.d(KTag, "Profile picture already exist");
            }
        } else {
            NLog.d(KTag, "Server does not provide profile picture");
        }
        // Player stats are checked asynchronously; the Google Play Games event fires only when
        // stats come back non-null.
        GooglePlayGameServicesExecutor.getInstance(mActivity).checkPlayerStats(new GooglePlayGameServicesExecutor.CheckGPGSPlayerStatsCallback() {
            @Override
            public void onResult(MgPlayerStats stats) {
                if (stats != null)
                {
                    RaltatecAndroidSdk.getInstance(mActivity).events().onGooglePlayGamesLoggedIn(stats);
                }
            }
        });

        // The listener gets only the id, username and login source, with every other field
        // blanked; the full member with its token stays in preferences.
        SMember reducedMember = new SMember(member.getId(), member.getUsername(), "", "", false, 0, false, "", false, member.getLoginSource(), 0, "");
        mAuthListener.onAuthenticated(TError.KErrNone, authResponse.getMessage(), reducedMember);
    }

    /**
     * Decodes the downloaded bytes, saves the bitmap under the URL's file name and attaches it to
     * mMember. This relies on handleAuthenticateMgToken having set mMember before it started the
     * download.
     */
    private void handleDownloadProfilePictureRequest(byte[] aResponse) {
        NLog.d(KTag, "Profile Picture downloaded: ");
        Bitmap image = BitmapFactory.decodeByteArray(aResponse, 0, aResponse.length);
        String pictureName = SdkUtils.getFileNameFromUrl(mMember.getImageUrl());
        SdkUtils.saveImageToInternal(mActivity, image, pictureName);
        mMember.setImageBitmap(image);
    }


    /**
     * Deletion only logs; no result goes to the listener.
     */
    @Override
    public void onCredentialDeleted(TError aError, Credential aCredential) {
        NLog.d(KTag, "onCredentialDeleted() called");
    }

    @Override
    public void onCredentialRetrieved(TError aError, Credential aCredential, int aRequestCode) {
        NLog.d(KTag, "onCredentialRetrieved() called");
        // The retrieve request code sends the credential's password as the token. Any error
        // reports KErrGeneral.
        if (aRequestCode == Constants.KMgSmartlockRetrieveRequestCode) {
            if (aError == TError.KErrNone) {
                NLog.d(KTag, "Login with smartlock credentials");
                // The source is set before the request, so handleAuthenticateMgToken keeps
                // "smartlock" instead of the stored source.
                mLoginSource = "smartlock";
                doAuthenticate(aCredential.getPassword());
            } else {
                mAuthListener.onAuthenticated(TError.KErrGeneral, "", null);
            }
        } else if (aRequestCode == Constants.KMgSmartlockStoreRequestCode) {
            if (aError == TError.KErrNone) {
                aCredential.getId();
            }
        }
    }

    /**
     * Regardless of aError, this bumps the login counter, shows a welcome toast and reports
     * KErrNone with the last member loaded from preferences.
     */
    @Override
    public void onCredentialStored(TError aError, Credential aCredential) {
        NLog.d(KTag, "onCredentialStored() called");

        mPrefsManager.saveLoginRatingCounter(mPrefsManager.loadLoginRatingCounter() + 1);
        SdkUtils.showTopToast(mActivity, String.format("Welcome %s", mPrefsManager.loadLastFullname()));
        mAuthListener.onAuthenticated(TError.KErrNone, "", mPrefsManager.loadLastMember());
    }
}
