/*
 * Plays one first-run session of ZuoYaoJi under Robolectric and prints each step to standard
 * output instead of asserting. It installs a Play services package, accepts the first-open dialog
 * and grants storage, then rebuilds the game from the restart intent that the grant fires. Login
 * starts from the Lua entry point, the SDK's login screen is filled in and submitted, and the
 * screen's result is passed back to the game through onActivityResult. Each step needs the one
 * before it, because the restart intent, the login intent and the result are all read from the
 * previous activity's shadow.
 */
package com.raltatec.android.CGID;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's game start: launches ZuoYaoJi as a new user would, against the backend stand-in the manifest names
 * (start it first), and prints the log and every Lua chunk handed to the engine. Run with -Dtest=PlayGame.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGame {

    @Test
    public void play() throws Exception {
        // Robolectric's log output goes to standard output, so the engine and SDK logs appear
        // between the >>> lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo(); // a new user's phone has the Play services app
        gms.packageName = "com.google.android.gms";
        // The package needs only a name, and installing it on the shadow package manager is enough
        // for a lookup by that name to succeed.
        shadowOf(app.getPackageManager()).installPackage(gms);
        ZuoYaoJi first = Robolectric.buildActivity(ZuoYaoJi.class).setup().get();
        // setup() runs the lifecycle through resume, which is when the first-open dialog appears;
        // the cast fails if the latest dialog is of another type.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println(">>> first-open dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click posts its work to the main looper, and draining it records the permission
        // request that the next line reads.
        ShadowLooper.idleMainLooper();
        System.out.println(">>> the game asks for " + shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not call the permission callback by itself, so the grant is made on the
        // shadow and the callback is called with the activity's own request code.
        first.onRequestPermissionsResult(first.MY_PERMISSIONS_REQUEST_WRITE_STORAGE,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent restart = shadowOf(first).getNextStartedActivity();
        System.out.println(">>> storage granted, the game restarts with " + restart);
        // From here on, the activity built from the restart intent is the game; first is no longer
        // used.
        ZuoYaoJi game = Robolectric.buildActivity(ZuoYaoJi.class, restart).setup().get();
        idle();
        System.out.println(">>> the game's Lua calls Login(): no saved token, so the SDK's login screen opens");
        CommonSDK_Utils.Login();
        idle();
        // The login screen is started for a result, and its request code is kept to hand the
        // result back later.
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        RaltatecWelcomeActivity screen = Robolectric.buildActivity(RaltatecWelcomeActivity.class, login.intent).setup().get();
        ((EditText) screen.findViewById(ViewUtil.getId("mg_username"))).setText("demo");
        ((EditText) screen.findViewById(ViewUtil.getId("mg_password"))).setText("demo123");
        screen.findViewById(ViewUtil.getId("mg_submit")).performClick();
        // This is capped at 100 rounds of idle(), about 100 seconds, so a login that never
        // finishes lets the run go on instead of hanging.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) idle();
        System.out.println(">>> logged in as demo; the login screen returns its result to the game");
        // Robolectric does not route a result between activities built separately, so it is
        // delivered by hand.
        game.onActivityResult(login.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        System.out.println(">>> Lua chunks handed to the engine:");
        for (String lua : Cocos2dxHelper.LUA_CALLS) System.out.println("    " + lua);
    }

    /**
     * Each call runs 50 rounds of draining the main looper with a 20 ms sleep after each, at least
     * one second in all, which gives work on other threads time to post back.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
