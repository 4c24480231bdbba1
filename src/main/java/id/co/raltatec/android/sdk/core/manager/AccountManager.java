/*
 * Sends the account requests of the login screens and turns their replies into listener calls and
 * saved state. doLogin, doFacebookLogin and doUpdateCredentials share one path: memberListener
 * shows the connecting dialog at once and returns a callback that hides it and hands the reply to
 * handleMember. handleMember validates and parses the reply and reports a failure as
 * KErrAccessDenied or KErrGeneral. On success it either updates the saved guest account, for a
 * credential update, or replaces the saved user data with the new member and passes the member's
 * token to Smart Lock. isAuthenticationValid checks the saved token with the server without
 * showing a dialog.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.AuthenticationResponse;
import id.co.raltatec.android.sdk.ui.listener.AuthValidationListener;

/**
 * Account requests of the login screens (platform login, Facebook login, credential update),
 * logout and token validation. Each getInstance call gives a fresh manager, so replies always
 * reach the listener of the call that sent them.
 */
public class AccountManager {
    private static final String KTag = "MGSDK.AccountManager";

    private Activity mActivity;
    private AuthenticationManagerListener mListener;
    private SharedPreferencesManager mPrefsManager;
    /**
     * Held from doUpdateCredentials until its reply, because the reply is saved with these values
     * rather than with the member in the reply.
     */
    private String mNewUsername;
    private String mNewEmail;

    private AccountManager(Activity aActivity, AuthenticationManagerListener aListener) {
        mActivity = aActivity;
        mListener = aListener;
        mPrefsManager = SharedPreferencesManager.getInstance(aActivity);
    }

    public static AccountManager getInstance(Activity aActivity, AuthenticationManagerListener aListener) {
        return new AccountManager(aActivity, aListener);
    }

    public void doLogin(String aUsername, String aPassword) {
        NLog.d(KTag, "doLogin(aUsername=" + aUsername + ") called");
        // memberListener is evaluated before the request is posted, so the dialog is already
        // showing when the request starts.
        factory().postMgAuthenticationRequestPckg(aUsername, aPassword, memberListener(Constants.KLoginPlatform));
    }

    public void doFacebookLogin(String aAccessToken) {
        NLog.d(KTag, "doFacebookLogin() called");
        factory().postFbAuthenticationRequestPckg(aAccessToken, memberListener(Constants.KSocialFacebook));
    }

    /**
     * Makes the saved (guest) account permanent with the given credentials.
     */
    public void doUpdateCredentials(String aUsername, String aPassword, String aEmail) {
        NLog.d(KTag, "doUpdateCredentials(aUsername=" + aUsername + ") called");
        mNewUsername = aUsername;
        mNewEmail = aEmail;
        // The saved token identifies the account being updated; the null login source sends the
        // reply down the update path in handleMember.
        factory().postUpdateCredentialsRequestPckg(aUsername, aPassword, aEmail, mPrefsManager.loadMgToken(), memberListener(null));
    }

    /**
     * Ends what silentLogout's clearUserData leaves behind: the play-now token (which
     * AuthenticationManager would fall back to) and the Facebook session.
     */
    public void doLogout(Activity aActivity) {
        NLog.d(KTag, "doLogout() called");
        // Only local state changes here: the server isn't contacted and mListener isn't called.
        mPrefsManager.savePlayNowToken("");
        mPrefsManager.saveIsLoginFromPlayNow(false);
        // Facebook is touched only when its SDK is initialized and a session exists.
        if (FacebookSdk.isInitialized() && AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    public void isAuthenticationValid(final AuthValidationListener aListener) {
        String token = mPrefsManager.loadMgToken();
        // No saved token gives false at once, without a request.
        if (token == null || token.isEmpty()) {
            aListener.onResult(false);
            return;
        }
        factory().postMgTokenAuthenticationRequestPckg(token, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                AuthenticationResponse r = parse(aStatusCode, aResponse);
                // Valid only when the reply passes validateResponse, parses, and carries error 0;
                // a network or server failure also reports false.
                aListener.onResult(r != null && r.getError() == TError.KErrNone.Number());
            }
        });
    }

    private MgSdkOkHttp3RequestFactory factory() {
        return MgSdkOkHttp3RequestFactory.getInstance(mActivity);
    }

    private AuthenticationResponse parse(int aStatusCode, byte[] aResponse) {
        // Null whenever validateResponse returns a message, so callers can't tell a network
        // failure from a bad body.
        return SdkUtils.validateResponse(mActivity, aStatusCode, aResponse) != null ? null
                : MgSdkResponseParser.ToResponse(aResponse, AuthenticationResponse.class);
    }

    /**
     * aLoginSource null means a credential update.
     */
    private MgSdkOkHttp3RequestFactory.MOkHttpListener memberListener(final String aLoginSource) {
        // Shows a non-cancelable dialog while the listener is being built, that is, before the
        // request is sent.
        SdkUtils.showConnectingToPlatformDialog(mActivity, false);
        return new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                // Hidden first, whatever the outcome of the reply.
                SdkUtils.hideLoadingDialog(mActivity);
                handleMember(aLoginSource, aStatusCode, aResponse);
            }
        };
    }

    private void handleMember(String aLoginSource, int aStatusCode, byte[] aResponse) {
        String error = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
        AuthenticationResponse r = error != null ? null : MgSdkResponseParser.ToResponse(aResponse, AuthenticationResponse.class);
        SMember member = r == null ? null : r.getMember();
        // A failure when the reply is unusable, its error isn't 0, or a login reply has no member;
        // a credential update needs no member. For example, a 200 reply with error -21 gives
        // KErrAccessDenied and the server's message, and a 500 gives KErrGeneral with the
        // server-error text.
        if (r == null || r.getError() != TError.KErrNone.Number() || (aLoginSource != null && member == null)) {
            if (error == null) {
                // Message order: validateResponse's text first, then the server's message, then
                // the generic try-again text.
                error = r != null && r.getMessage() != null ? r.getMessage() : mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain);
            }
            NLog.d(KTag, "request failed: " + error);
            mListener.onAuthenticated(r != null && r.getError() == TError.KErrAccessDenied.Number() ? TError.KErrAccessDenied : TError.KErrGeneral, error, null);
            return;
        }
        RaltatecAndroidSdk.Events events = RaltatecAndroidSdk.getEvents();
        if (aLoginSource == null) {
            // Read before the writes below; onVerify receives the login source of the account that
            // was verified.
            String source = mPrefsManager.loadLoginSource();
            // The account is no longer a guest: new username and e-mail, guest flag cleared.
            mPrefsManager.saveLastUsername(mNewUsername);
            mPrefsManager.saveLastEmail(mNewEmail);
            mPrefsManager.saveIsTemporaryGuest(false);
            // The token is replaced only when the reply carries a non-empty one; otherwise the old
            // token stays.
            if (member != null && member.getToken() != null && !member.getToken().isEmpty()) {
                mPrefsManager.saveMgToken(member.getToken());
            }
            if (events != null) {
                events.onVerify(source);
            }
            // Reports the last saved member rather than the member in the reply.
            mListener.onAuthenticated(TError.KErrNone, r.getMessage(), mPrefsManager.loadLastMember());
            return;
        }
        // Tagged with its source before saving, so the saved member records how it logged in.
        member.setLoginSource(aLoginSource);
        // clearUserData runs before saveMember, so nothing from a previous account remains next to
        // the new one.
        mPrefsManager.clearUserData();
        mPrefsManager.saveMember(member);
        if (events != null) {
            events.onLogin(aLoginSource);
        }
        // The token is kept as the Smart Lock password (AuthenticationManager.onCredentialRetrieved
        // authenticates with it); onCredentialStored then reports the saved member.
        SmartlockManager.getInstance(mActivity, new AuthenticationManager(mActivity, mListener))
                .storeSmartlockCredential(member.getUsername(), member.getUsername(), member.getToken());
    }
}
