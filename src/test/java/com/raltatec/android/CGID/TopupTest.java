package com.raltatec.android.CGID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.ui.activity.RaltatecTopupActivity;

public class TopupTest extends GameTestBase {
    /**
     * Exact Lua line the tests look for in Cocos2dxHelper.LUA_CALLS. Its presence marks a
     * cancelled top-up, and its absence marks a completed one.
     */
    private static final String CANCEL_LOADING = "local uiqueue=require'uiqueue';uiqueue.setresponsetoui({type=116,cancel = true});";
    /** Saves a signed-in member's token (and a server when aServer) as login and server choice do. */
    static SharedPreferencesManager signIn(Application aApp, String aToken, boolean aServer) {
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(aApp);
        prefs.saveMgToken(aToken);
        if (aServer) prefs.saveLastServer(new SGameServer(11, 1, 1, "S1 Dawn", false, "s1.example.com", 53));
        return prefs;
    }

    /**
     * Resolves a string resource by name through ViewUtil.getStringId, so status checks compare
     * against the app's own text rather than a copied literal.
     */
    static String str(String aName) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(ViewUtil.getStringId(aName));
    }

    /**
     * Builds the extras the game itself sends (test one asserts the same keys). The sku is
     * repeated as otherParam, and the level is what the backend compares against each channel's
     * minimum level.
     */
    private static Intent topupIntent(String aSku, int aLevel) {
        return new Intent().putExtra("id.co.raltatec.android.sdk.paymentchannels", 2)
                .putExtra("id.co.raltatec.android.sdk.topup.sku", aSku)
                .putExtra("id.co.raltatec.android.sdk.topup.otherParam", aSku)
                .putExtra("id.co.raltatec.android.sdk.topup.characterLevel", aLevel);
    }

    private static void tap(Activity aActivity, int aPosition) {
        ListView l = list(aActivity);
        // Passes no view and uses the position as the id. The click then goes only through the
        // list's item-click listener, as a user tap would.
        l.performItemClick(null, aPosition, aPosition);
    }

    @Test
    public void rechargeFromLuaOpensTopupForRequest13WithShippedChannels() throws Exception {
        ZuoYaoJi game = launch();
        CommonSDK_Utils.currentRoleLV = 12;
        // The amount 15000.9 must arrive as pointAmount 15000, so the fraction is dropped, not
        // rounded up.
        CommonSDK_Utils.RechargeAllData("o1", 15000.9f, "60 Gold", "desc", "60", "gold60", "0", "", "", "", "", "r1");
        // Runs anything queued on the main looper so that the started activity is recorded before
        // it is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(13, started.requestCode);
        assertEquals(RaltatecTopupActivity.class.getName(), started.intent.getComponent().getClassName());
        // the shipped manifest turns Google Wallet off (ENABLE_GW false): the top-up channel only
        assertEquals(2, started.intent.getIntExtra("id.co.raltatec.android.sdk.paymentchannels", 0));
        assertEquals("gold60", started.intent.getStringExtra("id.co.raltatec.android.sdk.topup.sku"));
        assertEquals("gold60", started.intent.getStringExtra("id.co.raltatec.android.sdk.topup.otherParam"));
        assertEquals(15000, started.intent.getIntExtra("id.co.raltatec.android.sdk.topup.pointAmount", 0));
        assertEquals(12, started.intent.getIntExtra("id.co.raltatec.android.sdk.topup.characterLevel", 0));
    }

    @Test
    public void topupRunsChannelsRatesInitAndPaymentPage() throws Exception {
        ZuoYaoJi game = launch();
        signIn(app, "demo-token", true);
        ActivityController<RaltatecTopupActivity> c = Robolectric.buildActivity(RaltatecTopupActivity.class, topupIntent("gold300", 12)).setup();
        RaltatecTopupActivity a = c.get();
        // At level 12 three channels are listed. The level-1 test sees only two.
        waitFor(() -> list(a) != null && list(a).getCount() == 3);
        assertEquals("Bank Transfer", list(a).getItemAtPosition(0).toString());
        tap(a, 0);
        // After a channel is picked, the same list is reused for that channel's two rates. The
        // first row no longer reading "Bank Transfer" shows the switch has happened.
        waitFor(() -> list(a).getCount() == 2 && !list(a).getItemAtPosition(0).toString().equals("Bank Transfer"));
        // The second rate is the gold300 one: point amount 300, in-game value 330.
        tap(a, 1);
        waitFor(() -> shadowOf(a).getResultCode() == Activity.RESULT_OK);
        // The payment page is the web view inside the first child of the activity's content view.
        ShadowWebView web = shadowOf(((com.zensara.sdk.c.WebViewContainer) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getWebView());
        Intent data = shadowOf(a).getResultIntent();
        String txn = data.getStringExtra("id.co.raltatec.android.sdk.topup.txnid");
        // The transaction id sits in the query string. This is the URL form the backend returns
        // for a channel that does not use a POST form.
        assertEquals("http://127.0.0.1:" + backend.getPort() + "/v1/billing/pay?txn_id=" + txn, web.getLastLoadedUrl());
        assertEquals("gold300", data.getStringExtra("id.co.raltatec.android.sdk.topup.sku"));
        assertEquals(300, data.getIntExtra("id.co.raltatec.android.sdk.topup.pointAmount", 0));
        assertEquals(330, data.getIntExtra("id.co.raltatec.android.sdk.topup.inGameValue", 0));
        // Once a result is set, one back press is enough to finish.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Handing RESULT_OK to the game must not send the cancel call to Lua.
        game.onActivityResult(13, Activity.RESULT_OK, data);
        assertFalse(Cocos2dxHelper.LUA_CALLS.contains(CANCEL_LOADING));
    }

    @Test
    public void backingOutBeforeTransactionCancelsAndTellsLua() throws Exception {
        ZuoYaoJi game = launch();
        signIn(app, "demo-token", true);
        RaltatecTopupActivity a = Robolectric.buildActivity(RaltatecTopupActivity.class, topupIntent("gold60", 1)).setup().get();
        // level 1 hides the level-10 channel
        waitFor(() -> list(a) != null && list(a).getCount() == 2);
        tap(a, 0);
        waitFor(() -> !list(a).getItemAtPosition(0).toString().equals("Bank Transfer"));
        // The first back press only returns from the rate list to the channel list. The second one
        // finishes the activity.
        a.onBackPressed();
        assertEquals("Bank Transfer", list(a).getItemAtPosition(0).toString());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Data is null here, as with a real cancelled activity. The cancel must still reach Lua.
        game.onActivityResult(13, Activity.RESULT_CANCELED, null);
        assertTrue(Cocos2dxHelper.LUA_CALLS.contains(CANCEL_LOADING));
    }

    @Test
    public void topupRefusedWithoutTokenOrServerAndShowsBackendError() throws Exception {
        launch();
        RaltatecTopupActivity a = Robolectric.buildActivity(RaltatecTopupActivity.class, topupIntent("gold60", 12)).setup().get();
        // Without a saved token the activity never lists channels. It reports the invalid-token
        // text and shows a dialog whose OK button closes it as cancelled.
        assertEquals(str("msgInvalidToken"), status(a));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        // A token is saved but no server is, which gives the server-not-selected message.
        signIn(app, "demo-token", false);
        RaltatecTopupActivity b = Robolectric.buildActivity(RaltatecTopupActivity.class, topupIntent("gold60", 12)).setup().get();
        assertEquals(str("msgServerNotSelected"), status(b));

        // Token and server are both present, so the request reaches the backend. That token is
        // unknown there, so no list is built and the backend's own session-expired text is shown.
        signIn(app, "stale-token", true);
        RaltatecTopupActivity e = Robolectric.buildActivity(RaltatecTopupActivity.class, topupIntent("gold60", 12)).setup().get();
        waitFor(() -> status(e) != null);
        assertNull(list(e));
        assertEquals("Your session has expired, please log in again.", status(e));
    }
}
