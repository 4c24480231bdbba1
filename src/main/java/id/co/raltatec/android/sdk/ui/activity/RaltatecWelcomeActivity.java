/*
 * Hosts the SDK's sign-in, guest credential update, server choice and web pages in one activity,
 * and picks the flow in onCreate from the request-code extra. The login forms are built in place;
 * submits go to AccountManager with this activity as its listener, and Facebook results come back
 * through a CallbackManager. Successful authentication finishes with the saved member as extras.
 * The server list is fetched directly, and a tap saves the choice. The static helpers showList,
 * fail and openWebPage replace the content view, and the top-up screen uses them too.
 */
package id.co.raltatec.android.sdk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zensara.sdk.c.WebViewContainer;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.SupportedPlatforms;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.AccountManager;
import id.co.raltatec.android.sdk.core.manager.AuthenticationManager;
import id.co.raltatec.android.sdk.core.manager.AuthenticationManagerListener;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.manager.SmartlockManager;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.ServerListResponse;
import id.co.raltatec.android.sdk.ui.dialogfragment.StatusDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One screen for the flows named by the request-code extra: login (1, 4, 17), credential update
 * for guests (5, 23), server list (3) and the signed web pages (12, 16, 24).
 */
public class RaltatecWelcomeActivity extends FragmentActivity implements AuthenticationManagerListener,
        View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String KTag = "MGSDK.WelcomeActivity";
    /**
     * Prefix of the result extra keys for member fields, e.g. KMember + "id"; the wallet balance
     * uses its own key instead.
     */
    private static final String KMember = "id.co.raltatec.android.sdk.member.";

    /**
     * The flow chosen in onCreate; a missing extra falls back to the login request code.
     */
    private int mRequestCode;
    /**
     * Bit mask of the allowed login kinds. Without the extra, both the platform and Facebook bits
     * are set; showForm reads it to hide buttons.
     */
    private int mLoginFlags;
    /**
     * True when the form edits guest credentials: the email field shows and is required, and
     * submit calls doUpdateCredentials.
     */
    private boolean mUpdateMode;
    /**
     * mFormShown and mTriedSmartlock steer the fallback in onAuthenticated: Smart Lock once, then
     * the form, then error dialogs once the form is up.
     */
    private boolean mFormShown;
    private boolean mTriedSmartlock;
    private AuthenticationManager mAuthManager;
    private CallbackManager mFbCallbackManager;
    private EditText mUsername;
    private EditText mPassword;
    private EditText mEmail;
    private WebView mWebView;
    /**
     * Kept in the same order as the names shown by showList, so a tapped position indexes it
     * directly.
     */
    private List<SGameServer> mServers;

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        Intent intent = getIntent();
        mRequestCode = intent.getIntExtra(Constants.KMgRequestCode, Constants.KMgLoginRequestCode);
        mLoginFlags = intent.getIntExtra(Constants.KMgLoginEnabledFlags, Constants.KEnableLoginRaltatec | Constants.KEnableLoginFacebook);
        NLog.d(KTag, "onCreate(requestCode=" + mRequestCode + ", loginFlags=" + mLoginFlags + ")");
        if (intent.getBooleanExtra(Constants.KMgFullScreenFlags, false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Every exit starts as a cancel; only finishWithMember and a server tap replace it with
        // RESULT_OK, so back and fail() report RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        mAuthManager = new AuthenticationManager(this, this);
        // May be null or empty; loadServerList rejects that, while the web-page URLs are built
        // from it as it is.
        String token = SharedPreferencesManager.getInstance(this).loadMgToken();
        SupportedPlatforms.Platform platform = ManifestData.getPlatform(this);
        MgSdkOkHttp3RequestFactory factory = MgSdkOkHttp3RequestFactory.getInstance(this);
        switch (mRequestCode) {
            case Constants.KMgServerSelectionRequestCode:
                loadServerList(token);
                break;
            case Constants.KMgUserProfileWebViewRequestCode:
                mWebView = openWebPage(this, factory.getUserProfileWebUrl(platform, token), null);
                break;
            case Constants.KMgSupportWebViewRequestCode:
                mWebView = openWebPage(this, factory.getContactSupportWebUrl(platform, token), null);
                break;
            case Constants.KMgTopupHistoryWebViewRequestCode:
                mWebView = openWebPage(this, factory.getTopupHistoryWebUrl(platform, token), null);
                break;
            // Both guest-verification codes open the same form in update mode.
            case Constants.KMgVerifyGuestAccountRequestCode:
            case Constants.KMgOnCashOutVerifyGuestRequestCode:
                showForm(true);
                break;
            case Constants.KMgAutomaticLoginRequestCode:
                // Saved token first, then Smart Lock (onAuthenticated), the form only when both fail.
                mAuthManager.authenticateForLogin();
                break;
            // Any other request code shows the login form.
            default:
                showForm(false);
        }
    }

    /**
     * Builds the account form in place of the current content. Username, password and submit show
     * in update mode or when the platform login bit is set, email shows only in update mode, and
     * Facebook shows only outside update mode with its bit set. For example, flags holding only
     * the Facebook bit leave a single Facebook button.
     */
    private void showForm(boolean aUpdateMode) {
        mFormShown = true;
        mUpdateMode = aUpdateMode;
        setContentView(ViewUtil.getLayoutId(this, "mg_activity_account"));
        mUsername = (EditText) findViewById(ViewUtil.getId("mg_username"));
        mPassword = (EditText) findViewById(ViewUtil.getId("mg_password"));
        mEmail = (EditText) findViewById(ViewUtil.getId("mg_email"));
        Button submit = (Button) findViewById(ViewUtil.getId("mg_submit"));
        Button facebook = (Button) findViewById(ViewUtil.getId("mg_facebook"));
        boolean platform = aUpdateMode || (mLoginFlags & Constants.KEnableLoginRaltatec) != 0;
        show(mUsername, platform);
        show(mPassword, platform);
        show(submit, platform);
        show(mEmail, aUpdateMode);
        show(facebook, !aUpdateMode && (mLoginFlags & Constants.KEnableLoginFacebook) != 0);
        submit.setText(ViewUtil.getStringId(aUpdateMode ? "ui_save" : "ui_login"));
        submit.setOnClickListener(this);
        facebook.setOnClickListener(this);
        if (!aUpdateMode) {
            // Only the login form reports LoginUI readiness to the SDK; the update form does not.
            RaltatecAndroidSdk.getSingleInstance(getApplication()).notifyUIReady(Constants.UIType.LoginUI);
        }
    }

    private static void show(View aView, boolean aVisible) {
        aView.setVisibility(aVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View aView) {
        // Both buttons share this listener. The Facebook id is checked first, and any other click
        // is taken as the submit button.
        if (aView.getId() == ViewUtil.getId("mg_facebook")) {
            facebookLogin();
            return;
        }
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString();
        String email = mEmail.getText().toString().trim();
        // Email counts only in update mode; in login mode the field is hidden and its value is
        // ignored. An empty required field shows a dialog and sends nothing.
        if (username.isEmpty() || password.isEmpty() || (mUpdateMode && email.isEmpty())) {
            SdkUtils.showStatusDialog(this, getString(ViewUtil.getStringId("ui_fields_required")), false);
        } else if (mUpdateMode) {
            AccountManager.getInstance(this, this).doUpdateCredentials(username, password, email);
        } else {
            AccountManager.getInstance(this, this).doLogin(username, password);
        }
    }

    private void facebookLogin() {
        // Initializes the Facebook SDK on first use, before LoginManager is touched.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        // A fresh CallbackManager is made on each tap; onActivityResult forwards results that are
        // not Smart Lock results to the latest one.
        mFbCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult aResult) {
                AccountManager.getInstance(RaltatecWelcomeActivity.this, RaltatecWelcomeActivity.this)
                        .doFacebookLogin(aResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                NLog.d(KTag, "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException aError) {
                SdkUtils.showStatusDialog(RaltatecWelcomeActivity.this, aError.getMessage(), false);
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @Override
    public void onAuthenticated(TError aError, String aMessage, SMember aMember) {
        NLog.d(KTag, "onAuthenticated(aError=" + aError + ")");
        // Results that arrive after the screen started finishing are dropped.
        if (isFinishing()) {
            return;
        }
        if (aError == TError.KErrNone) {
            finishWithMember();
        } else if (!mFormShown && !mTriedSmartlock) {
            mTriedSmartlock = true;
            SmartlockManager.getInstance(this, mAuthManager).retrieveSmartlockCredentials(false, Constants.KMgSmartlockRetrieveRequestCode);
        } else if (!mFormShown) {
            showForm(false);
        } else {
            SdkUtils.showStatusDialog(this, aMessage == null || aMessage.isEmpty() ? getString(SdkUtils.msgUnknownProblem) : aMessage, false);
        }
    }

    private void finishWithMember() {
        // Reads the member saved in preferences instead of using aMember, and copies each of its
        // fields into a result extra.
        SMember m = SharedPreferencesManager.getInstance(this).loadLastMember();
        Intent data = new Intent();
        data.putExtra(KMember + "id", m.getId());
        data.putExtra(KMember + "username", m.getUsername());
        data.putExtra(KMember + "fullname", m.getFullname());
        data.putExtra(KMember + "mg_token", m.getToken());
        data.putExtra(KMember + "vip", m.getIsVip());
        data.putExtra(KMember + "register_time", m.getRegisterTime());
        data.putExtra(KMember + "is_register", m.isRegister());
        data.putExtra(KMember + "email", m.getEmail());
        data.putExtra(KMember + "temporary_guest", m.isTemporaryGuest());
        data.putExtra(KMember + "login_source", m.getLoginSource());
        data.putExtra("id.co.raltatec.android.sdk.wallet.balance", m.getBalance());
        data.putExtra(KMember + "image_url", m.getImageUrl());
        setResult(RESULT_OK, data);
        finish();
    }

    private void loadServerList(String aToken) {
        // Without a token no request is sent, and the screen closes after the message.
        if (aToken == null || aToken.isEmpty()) {
            fail(this, getString(SdkUtils.msgInvalidToken));
            return;
        }
        SdkUtils.showConnectingToPlatformDialog(this, false);
        MgSdkOkHttp3RequestFactory.getInstance(this).postServerListRequestPckg(aToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                Activity a = RaltatecWelcomeActivity.this;
                SdkUtils.hideLoadingDialog(a);
                String error = SdkUtils.validateResponse(a, aStatusCode, aResponse);
                // The body is parsed only when validateResponse reported no error.
                ServerListResponse r = error != null ? null : MgSdkResponseParser.ToResponse(aResponse, ServerListResponse.class);
                if (r != null && r.getError() != TError.KErrNone.Number()) {
                    error = r.getMessage();
                } else if (r != null && r.getServerList() != null && !r.getServerList().isEmpty()) {
                    mServers = r.getServerList();
                    List<String> names = new ArrayList<String>();
                    for (SGameServer s : mServers) {
                        names.add(s.getName());
                    }
                    showList(a, names, RaltatecWelcomeActivity.this);
                    return;
                }
                // The message is picked in this order: validation error, server message,
                // connection failure when nothing parsed, else the no-server text. For example, a
                // reply with error 0 and an empty list ends on ui_no_server. So does a nonzero
                // error without a message, because error stays null while r is set.
                fail(a, error != null ? error : getString(r == null ? SdkUtils.msgFailedToConnectPleaseTryAgain : ViewUtil.getStringId("ui_no_server")));
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
        SGameServer server = mServers.get(aPosition);
        // A server under maintenance keeps the list open and shows a dialog instead.
        if (server.isUnderMaintenance()) {
            SdkUtils.showStatusDialog(this, getString(ViewUtil.getStringId("ui_server_maintenance")), false);
            return;
        }
        // Saved as the last server, which the top-up screen requires before it starts.
        SharedPreferencesManager.getInstance(this).saveLastServer(server);
        setResult(RESULT_OK, new Intent().putExtra("id.co.raltatec.android.sdk.server.selected", server));
        finish();
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);
        // Smart Lock request codes go to SmartlockManager, which reports through mAuthManager.
        // Other results reach Facebook only after facebookLogin created a CallbackManager.
        if (aRequestCode == Constants.KMgSmartlockStoreRequestCode || aRequestCode == Constants.KMgSmartlockRetrieveRequestCode) {
            SmartlockManager.getInstance(this, mAuthManager).onActivityResult(aRequestCode, aResultCode, aData);
        } else if (mFbCallbackManager != null) {
            mFbCallbackManager.onActivityResult(aRequestCode, aResultCode, aData);
        }
    }

    @Override
    public void onBackPressed() {
        // On a web page, the back key walks back through the page history before closing the
        // screen.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows aItems (by toString) as a plain list; a tap reaches aListener.
     */
    static void showList(Activity aActivity, List<?> aItems, AdapterView.OnItemClickListener aListener) {
        aActivity.setContentView(ViewUtil.getLayoutId(aActivity, "mg_activity_list"));
        ListView list = (ListView) aActivity.findViewById(ViewUtil.getId("mg_list"));
        // The items are copied into a new list for the adapter, and each call replaces the whole
        // content view.
        list.setAdapter(new ArrayAdapter<Object>(aActivity, android.R.layout.simple_list_item_1, new ArrayList<Object>(aItems)));
        list.setOnItemClickListener(aListener);
    }

    /**
     * Shows aMessage; OK closes the screen with the result already set (RESULT_CANCELED).
     */
    static void fail(final Activity aActivity, String aMessage) {
        StatusDialogFragment dialog = StatusDialogFragment.newInstance(aActivity, aMessage, false);
        dialog.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
            @Override
            public void onOK() {
                aActivity.finish();
            }
        });
        dialog.showDialog(aActivity.getFragmentManager());
    }

    /**
     * Loads aUrl in a WebViewContainer that fills the screen: a GET, or a form POST of aPostData.
     */
    static WebView openWebPage(Activity aActivity, String aUrl, String aPostData) {
        NLog.d(KTag, "openWebPage: " + aUrl);
        WebViewContainer container = new WebViewContainer(aActivity);
        aActivity.setContentView(container);
        WebView web = container.getWebView();
        web.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        web.setWebViewClient(new WebViewClient());
        if (aPostData != null) {
            // The post data goes out as the string's bytes in the platform default charset, as the
            // POST body.
            web.postUrl(aUrl, aPostData.getBytes());
        } else {
            web.loadUrl(aUrl);
        }
        // Returned so callers can keep it for back navigation; the top-up screen ignores it.
        return web;
    }
}
