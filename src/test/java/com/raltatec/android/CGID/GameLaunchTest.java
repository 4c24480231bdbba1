/*
 * Drives the game activity's launch under Robolectric against a local backend. It checks the
 * first-open storage permission flow, the SDK's install and init requests and their signing, and
 * the retry after a connection failure. It also checks that the install request is sent again on a
 * later launch. Tests count backend requests by path with requests(), read dialog text with
 * message(), and treat saved reward types as the sign that init has been handled.
 */
package com.raltatec.android.CGID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

public class GameLaunchTest extends GameTestBase {
    private static final String OBB_TOAST = "The local file is incomplete. Please go to Google store to download it again.";

    /**
     * Counts logged POST requests whose path is exactly "/v1" plus the given path. The trailing
     * space in the prefix keeps "/game/install" from also counting a longer path such as
     * "/game/install/x".
     */
    private long requests(String path) {
        return backend.mRequests.stream().filter(r -> r.startsWith("POST /v1" + path + " ")).count();
    }

    /**
     * Reads an AlertDialog's body text from the platform message view. If the dialog has no such
     * view, findViewById returns null and this throws NullPointerException.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstLaunchExplainsAsksForStorageAndRestartsOnceGranted() {
        // Built directly rather than through startGame(), so storage is not granted and
        // isfirstOpenApp is unset, and the first-open explanation dialog appears.
        ZuoYaoJi game = Robolectric.buildActivity(ZuoYaoJi.class).setup().get();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_first_content), message(first));
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work posted by the click, so the permission request is recorded
        // before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);

        // The player allows; Android 13 and later grant neither to an app that targets 33 or more.
        if (app.getApplicationInfo().targetSdkVersion < 33) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The result is delivered by hand with the request code 1001. The grant value comes from
        // checkSelfPermission, so it matches whatever was granted above.
        game.onRequestPermissionsResult(1001, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {game.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)});
        // A grant is expected to relaunch the activity instead of starting the SDK, so no install
        // request has been sent yet and the first-open flag has been cleared.
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(ZuoYaoJi.class.getName(), restart.getComponent().getClassName());
        assertEquals(0, requests("/game/install"));
        assertFalse(app.getSharedPreferences("Cocos2dxPrefsFile", 0).getBoolean("isfirstOpenApp", true));
    }

    @Test
    public void deniedStorageBringsThePermissionDialogBack() {
        ZuoYaoJi game = Robolectric.buildActivity(ZuoYaoJi.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The denial is passed explicitly, whatever the shadow's grant state.
        game.onRequestPermissionsResult(1001, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // After a denial the dialog text changes from permission_first_content to
        // permission_request_content.
        assertEquals(app.getString(R.string.permission_request_content), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void launchWithPermissionsInitialisesTheSdkAgainstTheBackend() throws Exception {
        installPlayServices();
        final ZuoYaoJi game = startGame();
        final SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(game);
        // Replies arrive on OkHttp threads, so waitFor keeps idling the main looper until
        // non-empty reward types show that init's reply has been handled.
        waitFor(() -> !prefs.loadRewardTypes().isEmpty());

        assertEquals(1, requests("/game/install"));
        String install = backend.mRequests.stream().filter(r -> r.contains("/game/install")).findFirst().get();
        // The request text is the assertion message, so a failure prints the whole install
        // request.
        assertTrue(install, install.contains("device_model=" + Build.MODEL) && install.contains("ref_source=")
                && install.contains("os_version_name=VANILLA_ICE_CREAM"));
        assertTrue(ShadowLog.getLogsForTag("MGSDK.MgSdkOkHttp3Request").stream().anyMatch(l -> l.msg.contains("osv=VANILLA_ICE_CREAM; osvid=35")));
        String init = backend.mRequests.stream().filter(r -> r.contains("/game/init")).findFirst().get();
        assertTrue(init, init.contains("Mgsdk-version") && init.contains("Analytics-auth") && init.contains("Analytics-user"));
        assertFalse(prefs.loadInstallId().isEmpty());
        assertNotNull(prefs.loadAIHelpAppId());
        assertEquals("install,rate,verify,invite", prefs.loadRewardTypes());
        assertTrue(prefs.hasSentInstallReferrer());
        // Any progress dialog shown during launch must be hidden by now.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof android.app.ProgressDialog) assertFalse(d.isShowing());

        assertEquals(OBB_TOAST, ShadowToast.getTextOfLatestToast());
        // The first "http----" log line is the sent query. The signed part runs from "androidid="
        // up to "&sign=", and the value after "&sign=" must equal SystemUtils.md5 of exactly that
        // part.
        String sent = ShadowLog.getLogsForTag("http----").get(0).msg;
        String signed = sent.substring(sent.indexOf("androidid="), sent.indexOf("&sign="));
        assertTrue(sent.endsWith("&sign=" + SystemUtils.md5(signed)) && signed.contains("device_model=" + Build.MODEL));
        assertTrue(CommonSDK_Utils.isInited);
    }

    @Test
    public void backendDownShowsConnectionProblemAndOkRetries() throws Exception {
        // The port is kept so the server can be restarted on the address the manifest already
        // points at.
        int port = backend.getPort();
        backend.stop();
        startGame();
        // Progress dialogs are excluded, so the wait ends only on the status dialog that reports
        // the failure.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        Dialog status = ShadowDialog.getLatestDialog();
        assertTrue(message(status).startsWith("Connection problem"));

        // The server is restarted before OK is pressed, so the retry reaches it, and the fresh
        // server's log must show exactly one init.
        backend = BackendServer.start(port);
        ((android.app.AlertDialog) status).getButton(Dialog.BUTTON_POSITIVE).performClick();
        final SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(app);
        waitFor(() -> !prefs.loadRewardTypes().isEmpty());
        assertEquals(1, requests("/game/init"));
    }

    @Test
    public void installNotValidIsSentAgainOnTheNextLaunch() throws Exception {
        final SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(app);
        startGame();
        waitFor(() -> !prefs.loadRewardTypes().isEmpty());
        // The first launch must leave the install referrer marked as not sent.
        assertFalse(prefs.hasSentInstallReferrer());
        // Clearing the reward types lets the next wait detect the second launch's init rather than
        // returning at once.
        prefs.saveRewardTypes("");
        startGame();
        waitFor(() -> !prefs.loadRewardTypes().isEmpty());
        assertEquals(2, requests("/game/install"));
    }
}
