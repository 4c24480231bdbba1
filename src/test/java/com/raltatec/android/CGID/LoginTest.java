/*
 * Exercises the SDK's login flows inside the launched game. These cover a saved token, the welcome
 * screen's form, the order automatic login tries, account switch, logout, guest verification, and
 * a login asked before init finishes. Helpers assert that a RaltatecWelcomeActivity was started
 * for result with the expected codes, open it with that same intent, fill and submit its form, and
 * answer the confirm dialog fragment. What reaches the Lua side is read from
 * Cocos2dxHelper.LUA_CALLS, and stored state is read back through SharedPreferencesManager.
 */
package com.raltatec.android.CGID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;

import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LoginTest extends GameTestBase {
    /**
     * Prefix of the member extras in the welcome screen's result intent.
     */
    private static final String KMember = "id.co.raltatec.android.sdk.member.";

    /**
     * Looked up on each call instead of held in a field, because the base class nulls
     * SharedPreferencesManager's static fields before every test.
     */
    private SharedPreferencesManager prefs() {
        return SharedPreferencesManager.getInstance(app);
    }

    /**
     * Builds the exact Lua line expected for a login: user, token and id, then
     * Build.VERSION.RELEASE and an empty last argument. For example, loginCB("a", "t", "1") on
     * release 15 gives ...LoginCB("a","t","1","15","");
     */
    private static String loginCB(String aUser, String aToken, String aId) {
        return String.format("local uc=require'adpat_code.sdk.AndroidSDK_common';uc:LoginCB(\"%s\",\"%s\",\"%s\",\"%s\",\"\");",
                aUser, aToken, aId, Build.VERSION.RELEASE);
    }

    /**
     * For starts whose request code equals the KMgRequestCode extra.
     */
    private static ShadowActivity.IntentForResult welcome(Activity aFrom, int aRequestCode) {
        return welcome(aFrom, aRequestCode, aRequestCode);
    }

    /**
     * Uses get, not peek, so the start is consumed and the next call checks the following one. A
     * missing KMgRequestCode extra reads as 0.
     */
    private static ShadowActivity.IntentForResult welcome(Activity aFrom, int aRequestCode, int aScreenCode) {
        ShadowActivity.IntentForResult started = shadowOf(aFrom).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(RaltatecWelcomeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(aRequestCode, started.requestCode);
        assertEquals(aScreenCode, started.intent.getIntExtra(Constants.KMgRequestCode, 0));
        return started;
    }

    /**
     * Robolectric does not launch started activities itself, so the screen is built from the
     * intent the game sent.
     */
    private static RaltatecWelcomeActivity open(ShadowActivity.IntentForResult aStarted) {
        return Robolectric.buildActivity(RaltatecWelcomeActivity.class, aStarted.intent).setup().get();
    }

    private static View view(Activity aActivity, String aName) {
        return aActivity.findViewById(ViewUtil.getId(aName));
    }

    /**
     * All three fields are set on each call. An empty string leaves a field blank, which some
     * tests use to trigger the required-field error.
     */
    private static void submit(Activity aActivity, String aUser, String aPassword, String aEmail) {
        ((EditText) view(aActivity, "mg_username")).setText(aUser);
        ((EditText) view(aActivity, "mg_password")).setText(aPassword);
        ((EditText) view(aActivity, "mg_email")).setText(aEmail);
        view(aActivity, "mg_submit").performClick();
    }

    /**
     * Waits for the fragment, then presses OK or cancel. The dismiss and the wait for removal
     * ensure a later confirm() cannot find this same fragment.
     */
    private static void confirm(Activity aActivity, boolean aOk) throws Exception {
        waitFor(() -> aActivity.getFragmentManager().findFragmentByTag("ConfirmDialogFragment") != null);
        DialogFragment f = (DialogFragment) aActivity.getFragmentManager().findFragmentByTag("ConfirmDialogFragment");
        ((AlertDialog) f.getDialog()).getButton(aOk ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        f.dismiss();
        waitFor(() -> aActivity.getFragmentManager().findFragmentByTag("ConfirmDialogFragment") == null);
    }

    /**
     * Returned as a copy, so later Lua calls do not change a list a test is holding.
     */
    private static List<String> luaCalls() {
        return new ArrayList<>(Cocos2dxHelper.LUA_CALLS);
    }

    @Test
    public void luaLoginWithSavedTokenAnswersLoginCBAndKeepsTheProfilePicture() throws Exception {
        prefs().saveMgToken("demo-token");
        ZuoYaoJi game = launch();
        CommonSDK_Utils.Login();
        waitFor(() -> !luaCalls().isEmpty());
        // The listener's member carries no token (AuthenticationManager hands on a reduced member).
        String lua = luaCalls().get(0);
        // The token is not known here, so only the text before the first "" is compared. Splitting
        // loginCB("demo", "", "1") there leaves the line up to LoginCB("demo", and the end is
        // checked separately with id, release and the empty argument.
        assertTrue(lua, lua.startsWith(loginCB("demo", "", "1").split("\"\"")[0]));
        assertTrue(lua, lua.endsWith("\",\"1\",\"" + Build.VERSION.RELEASE + "\",\"\");"));
        // An accepted saved token must not open the login screen.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals("demo", prefs().loadLastUsername());
        // The avatar the backend names is downloaded and kept under its file name.
        waitFor(() -> new File(game.getFilesDir(), "avatar.png").exists());
    }

    @Test
    public void aProfilePictureThatCannotBeDownloadedLeavesTheLoginDone() throws Exception {
        prefs().saveMgToken("demo-token");
        ZuoYaoJi game = launch();
        CommonSDK_Utils.Login();
        // Only the main looper tasks that send the token run here, not its reply.
        while (backend.mRequests.stream().noneMatch(r -> r.startsWith("POST /v1/member "))) {
            shadowOf(getMainLooper()).runOneTask();
        }
        // Held, the backend answers no picture download; stopped, it fails it.
        synchronized (backend) {
            waitFor(() -> backend.mRequests.stream().anyMatch(r -> r.startsWith("GET /v1/member/avatar.png ")));
            // Stopping while still holding the lock, after the avatar GET is logged, makes that
            // download fail.
            backend.stop();
        }
        // The validateResponse log line shows the failure has been handled. Only the single login
        // callback must have reached Lua, and no login screen may open.
        waitFor(() -> ShadowLog.getLogsForTag("MGSDK.SdkUtils").stream().anyMatch(l -> l.msg.startsWith("validateResponse")));
        assertEquals(1, luaCalls().size());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void refusedTokenOpensTheLoginScreenWhoseResultReachesLua() throws Exception {
        installPlayServices();
        prefs().saveMgToken("stale-token");
        ZuoYaoJi game = launch();
        CommonSDK_Utils.Login();
        waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        RaltatecWelcomeActivity a = open(welcome(game, 1));
        // Lua hears nothing until the screen's result is handed back.
        assertTrue(luaCalls().isEmpty());

        // A blank password must give the ui_fields_required status and keep the screen open.
        submit(a, "demo", "", "");
        waitFor(() -> status(a) != null);
        assertEquals(a.getString(ViewUtil.getStringId("ui_fields_required")), status(a));
        assertFalse(a.isFinishing());

        // A wrong password must show the backend's "Wrong password." message and keep the screen
        // open.
        submit(a, "demo", "wrong1", "");
        waitFor(() -> "Wrong password.".equals(status(a)));
        assertFalse(a.isFinishing());

        // The count is taken before the successful submit, so exactly one new toast must follow
        // it.
        int toasts = ShadowToast.shownToastCount();
        submit(a, "demo", "demo123", "");
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        String token = prefs().loadMgToken();
        assertFalse(token.isEmpty());
        assertEquals(token, data.getStringExtra(KMember + "mg_token"));
        assertEquals("platform", prefs().loadLoginSource());
        // The stored Smart Lock credential is read back. Its password must be the saved token, not
        // the typed password, and it is still checked after the delete because the Credential
        // object is already in hand.
        List<Credential> stored = new ArrayList<>();
        Auth.CredentialsApi.request(null, new CredentialRequest.Builder().setPasswordLoginSupported(true).build())
                .setResultCallback(r -> stored.add(r.getCredential()));
        waitFor(() -> !stored.isEmpty());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertNotNull(stored.get(0));
        Auth.CredentialsApi.delete(null, stored.get(0));
        assertEquals(token, stored.get(0).getPassword());

        // The result is delivered to the game by hand, and Lua must receive the full token.
        game.onActivityResult(1, Activity.RESULT_OK, data);
        assertEquals(loginCB("demo", token, "1"), luaCalls().get(0));
    }

    @Test
    public void loginScreenShowsWhatTheFlagsEnable() throws Exception {
        ZuoYaoJi game = launch();
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        List<Constants.UIType> ready = new ArrayList<>();
        // With only KEnableLoginRaltatec enabled, the username field shows and the mg_facebook and
        // mg_email views stay hidden, and the listener hears LoginUI exactly once.
        sdk.fullScreenLogin(Constants.KEnableLoginRaltatec, ready::add);
        RaltatecWelcomeActivity a = open(welcome(game, 1));
        assertEquals(View.VISIBLE, view(a, "mg_username").getVisibility());
        assertEquals(View.GONE, view(a, "mg_facebook").getVisibility());
        assertEquals(View.GONE, view(a, "mg_email").getVisibility());
        assertEquals(1, ready.size());
        assertEquals(Constants.UIType.LoginUI, ready.get(0));

        // A plain login() opens the same screen with mg_facebook visible.
        sdk.login();
        a = open(welcome(game, 1));
        assertEquals(View.VISIBLE, view(a, "mg_facebook").getVisibility());
    }

    @Test
    public void automaticLoginTriesTheSavedTokenThenSmartLockThenTheForm() throws Exception {
        installPlayServices();
        ZuoYaoJi game = launch();
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        List<Constants.UIType> ready = new ArrayList<>();

        // Three stages share one listener, and each starts the screen with request code 1 but
        // screen code 17. An accepted token finishes the screen with RESULT_OK, and the listener
        // is not called.
        prefs().saveMgToken("demo-token");
        sdk.automaticLogin(false, ready::add);
        RaltatecWelcomeActivity a = open(welcome(game, 1, 17));
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(ready.isEmpty());

        // With no token but a saved Smart Lock credential, the screen finishes with login_source
        // "smartlock". The finally block removes the credential even if an assertion fails, so the
        // third stage has nothing to fall back on.
        Credential saved = new Credential.Builder("demo").setName("demo").setPassword("demo-token").build();
        Auth.CredentialsApi.save(null, saved);
        try {
            prefs().saveMgToken("");
            sdk.automaticLogin(false, ready::add);
            RaltatecWelcomeActivity b = open(welcome(game, 1, 17));
            waitFor(b::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
            assertEquals("smartlock", shadowOf(b).getResultIntent().getStringExtra(KMember + "login_source"));
            assertTrue(ready.isEmpty());
        } finally {
            Auth.CredentialsApi.delete(null, saved);
        }

        // A stale token with no credential leaves the form open, and the listener's last entry is
        // LoginUI.
        prefs().saveMgToken("stale-token");
        sdk.automaticLogin(false, ready::add);
        RaltatecWelcomeActivity c = open(welcome(game, 1, 17));
        waitFor(() -> view(c, "mg_submit") != null);
        assertFalse(c.isFinishing());
        assertEquals(Constants.UIType.LoginUI, ready.get(ready.size() - 1));
    }

    @Test
    public void changeUserAndSwitchAccountOpenTheLoginScreen() throws Exception {
        prefs().saveMgToken("demo-token");
        ZuoYaoJi game = launch();
        // ChangeUser must open the login screen with code 1.
        CommonSDK_Utils.ChangeUser();
        waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        welcome(game, 1);

        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        sdk.switchAccount();
        // Declining the switch keeps the token and opens nothing. Accepting clears the token and
        // opens the screen with code 4.
        confirm(game, false);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals("demo-token", prefs().loadMgToken());

        sdk.switchAccount();
        confirm(game, true);
        assertEquals("", prefs().loadMgToken());
        welcome(game, 4);
    }

    @Test
    public void logoutAsksFirstAndTokenValidityComesFromTheBackend() throws Exception {
        prefs().saveMgToken("demo-token");
        ZuoYaoJi game = launch();
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        List<Boolean> results = new ArrayList<>();

        // The backend accepts demo-token, so the first result is true.
        sdk.isAuthenticationValid(results::add);
        waitFor(() -> results.size() == 1);
        assertTrue(results.get(0));

        // A declined logout reports false and keeps the token. An accepted logout reports true and
        // clears it. Results are read by index, so this order matters.
        sdk.logout(results::add);
        confirm(game, false);
        assertFalse(results.get(1));
        assertEquals("demo-token", prefs().loadMgToken());

        sdk.logout(results::add);
        confirm(game, true);
        assertTrue(results.get(2));
        assertEquals("", prefs().loadMgToken());

        // A stale token must be reported invalid, as the fourth result.
        prefs().saveMgToken("stale-token");
        sdk.isAuthenticationValid(results::add);
        waitFor(() -> results.size() == 4);
        assertFalse(results.get(3));
    }

    @Test
    public void guestVerificationMakesTheAccountPermanent() throws Exception {
        ZuoYaoJi game = launch();
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        // With no member saved, verification starts nothing and returns false.
        assertFalse(sdk.verifyGuestAccount());

        // A non-guest member returns false and opens no screen.
        prefs().saveMember(new SMember(1, "demo", "Demo Player", "demo-token", false, 0, true, "demo@example.com", false, "platform", 0, ""));
        assertFalse(sdk.isGuestAccount());
        assertFalse(sdk.verifyGuestAccount());
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        // A guest opens the screen with code 5 and the email field shown. Submitting without an
        // email keeps it open, and a full submit makes the account permanent and posts
        // credentials/update.
        prefs().saveMember(new SMember(2, "guest7", "guest7", "guest-token", false, 0, false, "guest7@guest7.com", true, "playnow", 0, ""));
        assertTrue(sdk.isGuestAccount());
        assertTrue(sdk.verifyGuestAccount());
        RaltatecWelcomeActivity a = open(welcome(game, 5));
        assertEquals(View.VISIBLE, view(a, "mg_email").getVisibility());
        submit(a, "keeper7", "secret7", "");
        waitFor(() -> status(a) != null);
        assertFalse(a.isFinishing());
        submit(a, "keeper7", "secret7", "keeper7@example.com");
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertFalse(sdk.isGuestAccount());
        assertEquals("keeper7", prefs().loadLastUsername());
        assertTrue(backend.mRequests.stream().anyMatch(r -> r.startsWith("POST /v1/member/credentials/update ")));
    }

    @Test
    public void loginAskedBeforeInitIsReplayedOnceInitSucceeds() throws Exception {
        // Holding AsyncTask work in a paused executor keeps init from finishing, so login() cannot
        // open anything yet.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ZuoYaoJi game = startGame();
        RaltatecAndroidSdk.getInstance(game).login();
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        // runAll runs the held background work on every pass, and its count is always at least 0,
        // so only the start decides the wait. Afterwards exactly one replayed login screen, with
        // code 1, must have been started.
        waitFor(() -> background.runAll() >= 0 && shadowOf(game).peekNextStartedActivityForResult() != null);
        welcome(game, 1);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }
}
