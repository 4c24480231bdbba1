/*
 * Covers the SDK screens started from the game: the server list, web pages for profile, support
 * and top-up history, the user center, the update check and the rating and about dialogs. Each
 * test calls an SDK entry point, takes the intent it started from the game's shadow and builds the
 * target activity from that intent. seed() reaches the backend's private mSeed JSON by reflection,
 * and changing it changes what later requests get back, which lets one test go through several
 * server answers.
 */
package com.raltatec.android.CGID;

import static com.raltatec.android.CGID.TopupTest.signIn;
import static com.raltatec.android.CGID.TopupTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;
import com.zensara.sdk.c.WebViewContainer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.ui.activity.RaltatecUserCenterActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;

public class ServerAndPagesTest extends GameTestBase {

    private JsonObject seed() throws Exception {
        Field f = backend.getClass().getDeclaredField("mSeed");
        f.setAccessible(true);
        return (JsonObject) f.get(backend);
    }

    private static RaltatecWelcomeActivity start(Intent aIntent) {
        return Robolectric.buildActivity(RaltatecWelcomeActivity.class, aIntent).setup().get();
    }

    private static String loadedUrl(Activity aActivity) {
        ViewGroup content = (ViewGroup) aActivity.findViewById(android.R.id.content);
        // The page's web view sits in the first child of the content view, and its shadow keeps
        // the last URL loaded.
        return shadowOf(((WebViewContainer) content.getChildAt(0)).getWebView()).getLastLoadedUrl();
    }

    private static DialogFragment fragment(Activity aActivity, String aTag) {
        // Dialog fragments are added by transaction, so pending transactions are run first, or the
        // lookup by tag could find nothing yet.
        aActivity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) aActivity.getFragmentManager().findFragmentByTag(aTag);
    }

    @Test
    public void serverListChoiceIsSavedAndReturned() throws Exception {
        ZuoYaoJi game = launch();
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        sdk.displayServerList();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // The server list is started for a result with request code 3.
        assertEquals(3, started.requestCode);
        RaltatecWelcomeActivity none = start(started.intent);
        // Without a saved token, the screen shows msgInvalidToken instead of a list.
        assertEquals(str("msgInvalidToken"), status(none));

        signIn(app, "demo-token", false);
        RaltatecWelcomeActivity a = start(started.intent);
        waitFor(() -> list(a) != null && list(a).getCount() == 3);
        list(a).performItemClick(null, 2, 2);
        assertEquals(str("ui_server_maintenance"), status(a));
        // Picking the entry at position 2 shows the maintenance message, and the screen stays
        // open.
        assertFalse(a.isFinishing());
        list(a).performItemClick(null, 1, 1);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Picking position 1 closes the screen with RESULT_OK, and the result intent holds server
        // 2, which is also saved as the last server.
        assertEquals(2, RaltatecAndroidSdk.IntentToServer(shadowOf(a).getResultIntent()).getServerId());
        assertEquals("S2 Dusk", sdk.getLastServerInfo().getName());
        assertEquals(2, sdk.getLastServerInfo().getServerId());

        // An empty servers array makes a new screen show ui_no_server once its load finishes.
        seed().add("servers", new JsonArray());
        RaltatecWelcomeActivity empty = start(started.intent);
        waitFor(() -> status(empty) != null);
        assertEquals(str("ui_no_server"), status(empty));
    }

    @Test
    public void webPagesLoadSignedUrlsAndSupportUsesAIHelpWhenOn() throws Exception {
        ZuoYaoJi game = launch();
        SharedPreferencesManager prefs = signIn(app, "demo-token", true);
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        String api = "http://127.0.0.1:" + backend.getPort() + "/v1";
        String[] paths = {"/member/profile?", "/member/support?", "/member/topupHistory?"};
        // Profile, support and top-up history are paired by index with request codes 12, 16 and
        // 24.
        int[] codes = {12, 16, 24};
        for (int i = 0; i < 3; i++) {
            if (i == 0) sdk.displayUserProfile();
            if (i == 1) sdk.displayContactSupport();
            if (i == 2) sdk.displayTopupHistory();
            Intent intent = shadowOf(game).getNextStartedActivity();
            assertEquals(codes[i], intent.getIntExtra("id.co.raltatec.android.sdk.requestCode", 0));
            String url = loadedUrl(start(intent));
            // Each URL has to start with the backend's /v1 base plus its page path and has to
            // carry the saved token.
            assertTrue(url, url.startsWith(api + paths[i]) && url.contains("token=demo-token"));
        }

        ELvaChatServiceSdk.REQUESTS.clear();
        prefs.saveAIHelpStatus(1);
        prefs.saveAIHelpAppKey(""); // the chat SDK's init fails: the user is told, and the next tap tries again
        sdk.displayContactSupport();
        // With the chat turned on but an empty app key, the user gets the connect-failed message.
        assertEquals(str("msgFailedToConnectPleaseTryAgain"), status(game));
        // No progress dialog may be left showing after the failure.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) assertFalse(d.isShowing());
        prefs.saveAIHelpAppKey("demo_app_key");
        sdk.displayContactSupport();
        waitFor(() -> !ELvaChatServiceSdk.REQUESTS.isEmpty());
        // With a key set, support goes to the chat SDK, and no activity is started.
        assertNull(shadowOf(game).getNextStartedActivity());
        // no user saved: AIHelp gets "guest"; the server is the saved one
        assertEquals(java.util.Arrays.asList("showElva", "guest", "guest", "1", "0"), ELvaChatServiceSdk.REQUESTS.get(0));
    }

    @Test
    public void userCenterOpensOnlyWithTokenAndCallsTheSdk() throws Exception {
        ZuoYaoJi game = launch();
        CommonSDK_Utils.openUserCenter();
        // Without a token the user center does not open.
        assertNull(shadowOf(game).getNextStartedActivity());
        signIn(app, "demo-token", true);
        CommonSDK_Utils.openUserCenter();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(RaltatecUserCenterActivity.class.getName(), intent.getComponent().getClassName());
        RaltatecUserCenterActivity center = Robolectric.buildActivity(RaltatecUserCenterActivity.class, intent).setup().get();
        // Tapping position 1 of the three entries starts the same top-up history page, with
        // request code 24.
        assertEquals(3, list(center).getCount());
        list(center).performItemClick(null, 1, 1);
        Intent history = shadowOf(center).getNextStartedActivity();
        assertEquals(24, history.getIntExtra("id.co.raltatec.android.sdk.requestCode", 0));
    }

    @Test
    public void updateCheckAsksThenOpensUrlOrReportsCancel() throws Exception {
        ZuoYaoJi game = launch();
        final List<TError> results = new ArrayList<TError>();
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        sdk.checkForUpdate((aError, aInfo) -> results.add(aError));
        waitFor(() -> fragment(game, "ConfirmDialogFragment") != null);
        // When an update is available, the confirm dialog shows msgUpdateAvailable.
        assertEquals(str("msgUpdateAvailable"), fragment(game, "ConfirmDialogFragment").getArguments().getString("message"));
        ((AlertDialog) fragment(game, "ConfirmDialogFragment").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(TError.KErrNone, results.get(0));
        assertEquals(seed().getAsJsonObject("client_update").get("url").getAsString(),
                shadowOf(game).getNextStartedActivity().getDataString());

        seed().getAsJsonObject("client_update").addProperty("min_version_code", 54);
        sdk.checkForUpdate((aError, aInfo) -> results.add(aError));
        // Raising min_version_code to 54 makes the dialog show msgUpdateRequired, and
        // results.size() == 1 checks that no callback has fired while it is open.
        waitFor(() -> results.size() == 1 && fragment(game, "ConfirmDialogFragment") != null
                && str("msgUpdateRequired").equals(fragment(game, "ConfirmDialogFragment").getArguments().getString("message")));
        ((AlertDialog) fragment(game, "ConfirmDialogFragment").getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining the required update reports KErrCancel.
        assertEquals(TError.KErrCancel, results.get(1));

        seed().getAsJsonObject("client_update").addProperty("version_code", 53);
        sdk.checkForUpdate((aError, aInfo) -> results.add(aError));
        waitFor(() -> results.size() == 3);
        // With version_code 53, the check finds no update and reports KErrNotFound, so no dialog
        // is awaited.
        assertEquals(TError.KErrNotFound, results.get(2));
    }

    @Test
    public void ratingNeedsLevelAndLoginsThenOpensStoreAndThanks() throws Exception {
        ZuoYaoJi game = launch();
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(app);
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        prefs.saveLoginRatingCounter(3);
        sdk.openRatingDialog(9);
        prefs.saveLoginRatingCounter(2);
        sdk.openRatingDialog(10);
        // Neither a counter of 3 at level 9 nor a counter of 2 at level 10 opens the dialog.
        assertNull(fragment(game, "RatingDialogFragment"));
        prefs.saveLoginRatingCounter(3);
        sdk.openRatingDialog(10);
        DialogFragment rating = fragment(game, "RatingDialogFragment");
        assertNotNull(rating);
        // The rating is marked as given as soon as the dialog opens, before the user picks any
        // stars.
        assertTrue(prefs.hasGivenRating());
        ((RatingBar) rating.getDialog().findViewById(ViewUtil.getId("mgRatingBar"))).setRating(4);
        ((AlertDialog) rating.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.raltatec.android.CGID", shadowOf(game).getNextStartedActivity().getDataString());
        // Four stars and the positive button open the store page for this package and show a
        // thank-you with the support address at the end.
        assertEquals(str("msgRatingMessageFinish") + ManifestData.getPlatform(app).getSupportEmailAddress(), status(game));

        sdk.openAbout();
        // openAbout adds its dialog fragment under the AboutDialogFragment tag.
        assertNotNull(fragment(game, "AboutDialogFragment"));
    }
}
