/*
 * Drives the SDK's cash-out flow against the test backend: it opens the dialog, looks up the
 * operator for a phone number, then executes. Results are collected from the listener, and stored
 * records are read from the backend. The same submit button serves both steps, so the tests press
 * it once to look up and again to execute. Refusals are checked through the status text and
 * through the absence of the dialog.
 */
package com.raltatec.android.CGID;

import static com.raltatec.android.CGID.TopupTest.signIn;
import static com.raltatec.android.CGID.TopupTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.CashOutManager;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;
import id.co.raltatec.android.sdk.ui.dialogfragment.CashOutDialogFragment;

public class CashOutTest extends GameTestBase {
    /**
     * Holds the errors passed to onCashOutFinished in arrival order; the tests poll this list
     * until the first one lands.
     */
    private final List<TError> mResults = new ArrayList<TError>();
    private final CashOutManager.CashOutListener mListener = new CashOutManager.CashOutListener() {
        @Override
        public void onCashOutOperatorSubmit(String aDialingCode, String aPhoneNumber, String aTransactionId, String aSku, long aServerId, String aMgToken) {
        }

        @Override
        public void onCashOutFinished(TError aError, String aMessage) {
            mResults.add(aError);
        }
    };

    private static CashOutDialogFragment dialog(Activity aActivity) {
        // Fragment commits run later, so pending transactions are flushed first. A null result
        // means no cash-out dialog is showing.
        aActivity.getFragmentManager().executePendingTransactions();
        return (CashOutDialogFragment) aActivity.getFragmentManager().findFragmentByTag(CashOutDialogFragment.KTag);
    }

    private static void submit(CashOutDialogFragment aDialog, String aPhone) {
        EditText phone = (EditText) aDialog.getView().findViewById(ViewUtil.getId("mgCashOutPhoneNumber"));
        // Null keeps the number already typed, which the second press relies on.
        if (aPhone != null) phone.setText(aPhone);
        aDialog.getSubmitButton().performClick();
    }

    private static boolean operatorsShown(CashOutDialogFragment aDialog) {
        // The operator row turning visible is the sign that the lookup has answered.
        return aDialog.getView().findViewById(ViewUtil.getId("mgCashOutOperator")).getVisibility() == View.VISIBLE;
    }

    @SuppressWarnings("unchecked")
    private Map<String, JsonObject> cashOuts() throws Exception {
        // The backend keeps executed cash-outs in a private map. Reflection reads it so the tests
        // can check what was stored, or that nothing was.
        Field f = backend.getClass().getDeclaredField("mCashOuts");
        f.setAccessible(true);
        return (Map<String, JsonObject>) f.get(backend);
    }

    @Test
    public void cashOutLooksUpOperatorThenExecutesForTheGamesServer() throws Exception {
        ZuoYaoJi game = launch();
        signIn(app, "demo-token", false);
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        // the game's role report names its server this way
        sdk.setServerInfo(2, "c1", "Hero", 5, 0);
        sdk.openCashOut(game, mListener);
        CashOutDialogFragment d = dialog(game);
        assertNotNull(d);
        // The dialog opens with the dialing code already filled in, so only the local number is
        // typed.
        assertEquals("+62", d.getDialingCode());
        submit(d, "81234567");
        waitFor(() -> operatorsShown(d));
        // The lookup updates the same fragment instead of replacing it.
        assertEquals(d, dialog(game));
        assertEquals("Telkomsel", d.getOperator().toString());
        assertEquals("tsel_10k", d.getNominal().getSku());
        // A second press with the fields left as they are executes the cash-out for the operator
        // and nominal just shown.
        submit(d, null);
        waitFor(() -> !mResults.isEmpty());
        assertEquals(TError.KErrNone, mResults.get(0));
        assertEquals(str("msgTopupThankyou"), status(game));
        JsonObject c = cashOuts().values().iterator().next();
        // The 2 given to setServerInfo is what the backend receives as server_id.
        assertEquals("2", c.get("server_id").getAsString());
        assertEquals("81234567", c.get("phone").getAsString());
        assertEquals("tsel_10k", c.get("sku").getAsString());
    }

    @Test
    public void cashOutRefusesWithoutTokenOrServerAndBadPhone() throws Exception {
        ZuoYaoJi game = launch();
        RaltatecAndroidSdk.getInstance(game).openCashOut(game, mListener);
        // Without a signed-in token, the refusal is reported only as status text.
        assertEquals(str("msgInvalidToken"), status(game));
        signIn(app, "demo-token", false);
        RaltatecAndroidSdk.getInstance(game).openCashOut(game, mListener);
        // With false as signIn's last argument, a token exists but no server is chosen, so the
        // cash-out is refused again and no dialog opens.
        assertEquals(str("msgServerNotSelected"), status(game));
        assertNull(dialog(game));

        signIn(app, "demo-token", true);
        RaltatecAndroidSdk.getInstance(game).openCashOut(game, mListener);
        CashOutDialogFragment d = dialog(game);
        // A five-digit number is refused at once, with no lookup awaited.
        submit(d, "12345");
        assertEquals(str("msgPhoneNumberRequired"), status(game));
        // a backend error on execute: the server's message and KErrGeneral
        submit(d, "81234567");
        waitFor(() -> operatorsShown(d));
        // Swapping the token after the lookup makes only the execute call fail. That failure
        // surfaces the backend's message and KErrGeneral.
        signIn(app, "stale-token", true);
        submit(d, null);
        waitFor(() -> !mResults.isEmpty());
        assertEquals(TError.KErrGeneral, mResults.get(0));
        assertEquals("Your session has expired, please log in again.", status(game));
        assertEquals(0, cashOuts().size());
    }

    @Test
    public void guestUpdatesCredentialsFirst() throws Exception {
        ZuoYaoJi game = launch();
        // A temporary guest must set real credentials first, so opening cash-out starts the
        // welcome screen instead of the dialog.
        SharedPreferencesManager prefs = signIn(app, "guest-token", true);
        prefs.saveLastUsername("guest7");
        prefs.saveLastEmail("guest7@guest7.com");
        prefs.saveIsTemporaryGuest(true);
        RaltatecAndroidSdk.getInstance(game).openCashOut(game, mListener);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(23, started.requestCode);
        assertEquals(RaltatecWelcomeActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code also travels in the intent extras: the same 23 that the result comes
        // back with.
        assertEquals(23, started.intent.getIntExtra("id.co.raltatec.android.sdk.requestCode", 0));
        assertNull(dialog(game));
        // Cancelling that screen ends the flow, and the listener receives KErrCancel.
        game.onActivityResult(23, Activity.RESULT_CANCELED, null);
        assertEquals(TError.KErrCancel, mResults.get(0));
        // The guest is made permanent with a new email before OK is reported, so the repeated
        // check passes and the dialog opens.
        prefs.saveLastEmail("guest7@example.com");
        prefs.saveIsTemporaryGuest(false);
        game.onActivityResult(23, Activity.RESULT_OK, null);
        assertNotNull(dialog(game));
    }
}
