/*
 * Exercises the SDK's Play Games bridge, permission prompts, Smart Lock credentials and
 * screenshots, plus the static device helpers the game engine calls, all inside Robolectric. Play
 * Games state is read through the executor and the Games stubs, which record unlocked
 * achievements, steps and best scores. Many steps post work to the main looper, so waitFor runs
 * before results are checked, sometimes with a condition that is always true.
 */
package com.raltatec.android.CGID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor;
import id.co.raltatec.android.gameservices.MgPlayerStats;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.manager.SmartlockManager;
import id.co.raltatec.android.sdk.core.manager.SmartlockManagerListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Play Games, permissions and the game's device calls. */
public class DeviceAndServicesTest extends GameTestBase {

    private static GooglePlayGameServicesExecutor gpgs(Activity aActivity) {
        return GooglePlayGameServicesExecutor.getInstance(aActivity);
    }

    @Test
    public void playGamesSignInThenAchievementsScoresAndStats() throws Exception {
        ZuoYaoJi game = launch();
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        List<MgPlayerStats> stats = new ArrayList<>();
        // Before sign-in, the callback is answered at once with null, so get(0) needs no wait.
        sdk.getPlayerStats(game, stats::add);
        assertNull(stats.get(0));
        sdk.unlockAchievement("ach_early");
        sdk.setLeaderboard("lb_early", 5);
        // Achievement and score calls made while signed out leave nothing in the stubs.
        assertFalse(Games.Achievements.mUnlocked.contains("ach_early"));
        assertFalse(Games.Leaderboards.mBestScores.containsKey("lb_early"));

        // Opening a screen while signed out first signs in. It then starts the achievements intent
        // with request code 9002 and turns auto sign-in on.
        sdk.openGPGSAchievements();
        waitFor(() -> gpgs(game).isSignedIn());
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());
        assertEquals(9002, screen.requestCode);
        assertTrue(SharedPreferencesManager.getInstance(app).loadAllowAutoLoginGPGS());

        sdk.unlockAchievement("ach_1");
        sdk.unlockIncrementalAchievement("ach_steps", 3);
        sdk.setLeaderboard("lb_1", 40);
        assertTrue(Games.Achievements.mUnlocked.contains("ach_1"));
        assertEquals(3, (int) Games.Achievements.mSteps.get("ach_steps"));
        assertEquals(40L, (long) Games.Leaderboards.mBestScores.get("lb_1"));
        // After a sign-out, the leaderboard call signs in again by itself and opens that board,
        // with the board's id in the extras and request code 9003.
        gpgs(game).signOut();
        sdk.openGPGSLeaderboards("lb_1");
        waitFor(() -> gpgs(game).isSignedIn());
        screen = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("lb_1", screen.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        assertEquals(9003, screen.requestCode);

        // Once signed in, the stats arrive asynchronously as the second entry, and loading them
        // also logs a KPlayerStats event to Firebase.
        sdk.getPlayerStats(game, stats::add);
        waitFor(() -> stats.size() == 2);
        assertTrue(stats.get(1).getNumberOfSessions() >= 1);
        assertEquals("KPlayerStats", lastFirebase().first);
    }

    @Test
    public void playGamesConnectionFailureIsResolvedAndCancelStopsAutoSignIn() throws Exception {
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(app);
        // Allowing auto sign-in before launch makes the game connect by itself.
        prefs.saveAllowAutoLoginGPGS(true);
        ZuoYaoJi game = launch();
        waitFor(() -> gpgs(game).isSignedIn());

        PendingIntent resolution = PendingIntent.getActivity(app, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
        // The failure carries a resolution PendingIntent that the executor can start.
        ConnectionResult failure = new ConnectionResult(4, resolution, "sign in required");
        // A failure reported while connected turns auto sign-in off.
        gpgs(game).onConnectionFailed(failure);
        assertFalse(prefs.loadAllowAutoLoginGPGS());
        gpgs(game).signOut();

        // While signed out, the same failure launches the resolution as an intent sender with
        // request code 9001.
        gpgs(game).onConnectionFailed(failure);
        assertEquals(9001, shadowOf(game).getLastIntentSenderRequest().requestCode);
        // A successful resolution signs in and turns auto sign-in back on; signing out then turns
        // both off.
        game.onActivityResult(9001, Activity.RESULT_OK, null);
        waitFor(() -> gpgs(game).isSignedIn() && prefs.loadAllowAutoLoginGPGS());
        gpgs(game).signOut();
        assertFalse(gpgs(game).isSignedIn());
        assertFalse(prefs.loadAllowAutoLoginGPGS());

        prefs.saveAllowAutoLoginGPGS(true);
        gpgs(game).onConnectionFailed(failure);
        // Cancelling the resolution turns auto sign-in off, even though it was allowed just
        // before.
        game.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.loadAllowAutoLoginGPGS());
    }

    @Test
    public void playGamesReopensAScreenOnlyAfterTheSignInItStarted() throws Exception {
        ZuoYaoJi game = launch();
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        sdk.openGPGSAchievements();
        waitFor(() -> gpgs(game).isSignedIn());
        assertEquals(9002, shadowOf(game).getNextStartedActivityForResult().requestCode);
        gpgs(game).signOut();
        gpgs(game).onConnectionFailed(new ConnectionResult(4,
                PendingIntent.getActivity(app, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE), "sign in required"));
        // Here the resolution shows up as a started activity for result, with request code 9001.
        assertEquals(9001, shadowOf(game).getNextStartedActivityForResult().requestCode);
        game.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        // An always-true waitFor only lets queued main-thread work run before the next check.
        waitFor(() -> true);
        assertFalse(gpgs(game).isSignedIn());

        // A later plain sign-in opens no screen, because the achievements request made before the
        // cancelled resolution is not remembered.
        sdk.loginGPGS();
        waitFor(() -> gpgs(game).isSignedIn());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void permissionsAreAskedThenSentToSettingsWhenDenied() throws Exception {
        ZuoYaoJi game = launch();
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        sdk.askPermission(game, phone, "Phone state is needed");
        // The request goes out with request code 28, and the result is matched against that code.
        assertEquals(28, shadowOf(game).getLastRequestedPermission().requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A denial with the fifth argument true returns false and shows a dialog whose positive
        // button leads to the app's settings page.
        assertFalse(sdk.onRequestPermissionsResult(28, phone, denied, game, true, "Phone state is needed"));
        waitFor(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        ShadowActivity.IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
        // Robolectric also records permission requests as started activities, so these are skipped
        // to reach the settings intent.
        while (settings.intent.getAction().equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
            settings = shadowOf(game).getNextStartedActivityForResult();
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(28, settings.requestCode);
        // The same denial with the fifth argument false returns true.
        assertTrue(sdk.onRequestPermissionsResult(28, phone, denied, game, false, ""));

        // Request code 15 with a denial returns false, and code 14 with a grant returns true.
        assertFalse(sdk.onRequestPermissionsResult(15, phone, denied, game, false, ""));
        assertTrue(sdk.onRequestPermissionsResult(14, phone, new int[] {PackageManager.PERMISSION_GRANTED}, game, true, ""));
        // The storage check returns false here. The Line check returns true and shows a dialog
        // whose positive button requests READ_PHONE_STATE under code 15.
        assertFalse(sdk.askingForStoragePermissions(game));
        assertTrue(sdk.askingForLinePermissions(game));
        waitFor(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(15, shadowOf(game).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void gameDeviceCallsAnswerLua() throws Exception {
        ZuoYaoJi game = launch();
        // The open UDID the game reads is the device's ANDROID_ID.
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), MobileUtils.getOpenUDID());
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow telephony state drives the SIM and phone-type strings.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("noSIM", MobileUtils.SimState());
        assertEquals("CDMA", MobileUtils.PhoneType());
        assertTrue(Long.parseLong(MobileUtils.getTotalMemory()) > 0);
        assertEquals(app.getCacheDir().getPath(), MobileUtils.getWritablePath());
        assertEquals(android.os.Build.VERSION.RELEASE, MobileUtils.getSystemVersion());
        ExecutorService engine = Executors.newSingleThreadExecutor();
        // Each write runs on a separate single thread and is awaited with get, so the writes land
        // in order and the clipboard keeps the last one, code-2.
        for (String text : new String[] {"code-1", "code-2"}) engine.submit(() -> MobileUtils.setStringToPasteBoard(text)).get();
        engine.shutdown();
        assertEquals("code-2", ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        GameSendDataPT.SendEnterGame("s3", "r9");
        waitFor(() -> true);
        String sent = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("http----")) if (item.msg.contains("SendEnterGame")) sent = item.msg;
        // The signed text runs from androidid= up to &sign=, so the URL before it is not included;
        // the sign must be the MD5 of exactly that text.
        String query = sent.substring(sent.indexOf("androidid="), sent.indexOf("&sign="));
        // The parameters appear in the order platform, rid, server, carrying the values passed to
        // SendEnterGame.
        assertTrue(query, query.contains("&platform=android&rid=r9&server=s3&"));
        assertTrue(sent.endsWith("&sign=" + SystemUtils.md5(query)));

        // The back key is handed to Lua as a backButtonCallBack call, which is the last call
        // recorded.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Cocos2dxHelper.LUA_CALLS.get(Cocos2dxHelper.LUA_CALLS.size() - 1).contains("backButtonCallBack"));
        // Restarting starts the game activity again, and exiting finishes the current one.
        AndroidUtils.RestartGame();
        assertEquals(ZuoYaoJi.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        CommonSDK_Utils.exitGame();
        assertTrue(game.isFinishing());
    }
    @Test
    public void smartLockKeepsCredentialsOnlyWithPlayServices() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        SmartlockManager smartlock = SmartlockManager.getInstance(activity, new SmartlockManagerListener() {
            public void onCredentialStored(TError aError, Credential aCredential) {
                calls.add("stored " + aError + " " + (aCredential == null ? null : aCredential.getId()));
            }

            public void onCredentialRetrieved(TError aError, Credential aCredential, int aRequestCode) {
                calls.add("retrieved " + aError + " " + (aCredential == null ? null : aCredential.getId()) + " " + aRequestCode);
            }

            public void onCredentialDeleted(TError aError, Credential aCredential) {
                calls.add("deleted " + aError);
            }
        });
        // Without Play Services, both calls answer at once with KErrAccessDenied and no
        // credential, and the retrieve echoes its request code, 19.
        smartlock.storeSmartlockCredential(null, "demo", "demo123");
        smartlock.retrieveSmartlockCredentials(true, 19);
        assertEquals("[stored KErrAccessDenied null, retrieved KErrAccessDenied null 19]", calls.toString());

        installPlayServices();
        calls.clear();
        smartlock.storeSmartlockCredential(null, "demo", "demo123");
        // With Play Services, the store finishes asynchronously. Then retrieve finds demo, delete
        // succeeds, and a second retrieve gets KErrNotFound.
        waitFor(() -> calls.contains("stored KErrNone demo"));
        smartlock.retrieveSmartlockCredentials(true, 19);
        smartlock.deleteSmartLockCredential("demo", "demo123", null, null);
        smartlock.retrieveSmartlockCredentials(true, 19);
        waitFor(() -> true);
        // The first entry is the store already waited for, so only the last three entries are
        // compared.
        assertEquals("[retrieved KErrNone demo 19, deleted KErrNone, retrieved KErrNotFound null 19]",
                calls.subList(calls.size() - 3, calls.size()).toString());

        calls.clear();
        Credential picked = new Credential.Builder("guest7").setPassword("guest7pass").build();
        // A credential picked in the result for code 19 is passed on as a retrieval, while a
        // cancelled result for code 18 is reported as a failed store.
        smartlock.onActivityResult(19, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, picked));
        smartlock.onActivityResult(18, Activity.RESULT_CANCELED, null);
        assertEquals("[retrieved KErrNone guest7 19, stored KErrGeneral null]", calls.toString());
    }

    @Test
    public void screenshotIsSavedAsJpegAndOfferedForSharingOnlyWithStorageAccess() throws Exception {
        ZuoYaoJi game = launch();
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        // With storage access, the shot is saved and offered through a chooser that wraps a JPEG
        // share intent; the share's stream points at the file.
        sdk.takeScreenshot(game);
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        File shot = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(shot.getPath(), shot.length() > 0);
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(shot)) {
            assertEquals(2, in.read(head));
        }
        // The first two bytes must form the JPEG start marker, which shows the content is JPEG and
        // not only the declared type.
        assertEquals(0xFFD8, (head[0] & 0xFF) << 8 | (head[1] & 0xFF));

        // Opening the shot starts a view intent on the file's Uri.
        sdk.openScreenshot(game, shot);
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(shot), view.getData());

        // With read access denied, taking a shot starts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        sdk.takeScreenshot(game);
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
