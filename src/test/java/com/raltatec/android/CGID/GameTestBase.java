package com.raltatec.android.CGID;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Pair;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Each test gets its own backend stand-in on a free port with the manifest's API address pointed at it, and the
 * process-wide singletons cleared (Robolectric keeps statics from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    private static final String[] SINGLETONS = {
            "id.co.raltatec.android.sdk.RaltatecAndroidSdk",
            "id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory",
            "id.co.raltatec.android.sdk.common.ManifestData",
            "id.co.raltatec.android.sdk.common.SdkUtils",
            "id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager",
            "id.co.raltatec.android.sdk.core.manager.SharedSettingsManager",
            "id.co.raltatec.android.sdk.core.manager.InitializationManager",
            "id.co.raltatec.android.sdk.core.manager.RewardManager",
            "id.co.raltatec.android.sdk.core.manager.SmartlockManager",
            "id.co.raltatec.android.sdk.core.manager.AppInviteManager",
            "id.co.raltatec.android.sdk.core.manager.CashOutManager",
            "id.co.raltatec.android.sdk.core.manager.AIHelpManager",
            "id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor",
            "id.co.raltatec.android.analytics.amplitude.AmplitudeConfig",
            "id.co.raltatec.android.analytics.appsflyer.AppsFlyerConfig",
            "id.co.raltatec.android.analytics.chartboost.ChartBoostConfig",
            "com.google.firebase.analytics.FirebaseAnalytics",
            "com.raltatec.android.CGID.CommonSDK_Utils",
            "com.raltatec.android.CGID.AndroidUtils",
    };

    protected BackendServer backend;
    protected Application app;
    /** The last game activity startGame() started, for driving its lifecycle. */
    protected ActivityController<ZuoYaoJi> controller;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Without the Play services app, binding its advertising id service fails (the Facebook SDK would wait forever).
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        for (String name : SINGLETONS) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
                        && f.getType() != String.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        CommonSDK_Utils.isInited = false;
        Cocos2dxHelper.LUA_CALLS.clear();
        backend = BackendServer.start(0);
        pointApiAt("http://127.0.0.1:" + backend.getPort() + "/v1");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The game as a returning player starts it: past the first-open dialog, storage granted. */
    protected ZuoYaoJi startGame() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putBoolean("isfirstOpenApp", false).commit();
        controller = Robolectric.buildActivity(ZuoYaoJi.class).setup();
        return controller.get();
    }

    /** startGame(), then waits until the SDK's init against the backend has finished (reward types saved). */
    protected ZuoYaoJi launch() throws Exception {
        ZuoYaoJi game = startGame();
        waitFor(() -> CommonSDK_Utils.isInited && !SharedPreferencesManager.getInstance(app).loadRewardTypes().isEmpty());
        return game;
    }

    /** Installs the Play services app (a version Smart Lock accepts), as a phone has it. */
    protected void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.setLongVersionCode(9000000);
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /** The last event the Firebase stand-in got. */
    protected Pair<String, Bundle> lastFirebase() {
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(app).mEvents;
        return events.get(events.size() - 1);
    }

    /** The SDK screen's list (channels, rates, servers, user center entries), or null. */
    protected static ListView list(Activity aActivity) {
        return (ListView) aActivity.findViewById(ViewUtil.getId("mg_list"));
    }

    /** The message of the latest status dialog fragment shown on aActivity, or null. */
    protected static String status(Activity aActivity) {
        aActivity.getFragmentManager().executePendingTransactions();
        Fragment f = aActivity.getFragmentManager().findFragmentByTag("StatusDialogFragment");
        return f == null ? null : f.getArguments().getString("message");
    }

    protected void pointApiAt(String address) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("id.co.raltatec.android.sdk.API_ADDRESS", address);
    }

    /** Runs the main looper until the condition holds (replies arrive on OkHttp's threads), 10 s at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }
}
