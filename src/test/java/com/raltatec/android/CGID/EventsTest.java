/*
 * Fires game and SDK events, then reads each channel back from what it leaves behind. Mainspring
 * and Facebook are read from log lines, Firebase from its recording stub, AppsFlyer from its
 * preferences and Amplitude from its event database. AppsFlyer and Amplitude write from their own
 * threads, so those checks poll, while the others read right away.
 */
package com.raltatec.android.CGID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Pair;

import com.amplitude.api.Amplitude;
import com.appsflyer.AppsFlyerProperties;
import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;

import id.co.raltatec.android.common.NCryptoUtils;
import id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Events from the game and the SDK reach Facebook, AppsFlyer, Mainspring, Amplitude and Firebase. */
public class EventsTest extends GameTestBase {

    /** Amplitude keeps its clients and databases for the process; each test's application gets a fresh one. */
    @Before
    public void forgetAmplitude() throws Exception {
        // Both maps are static, hence get(null). Clearing them stops a client or database made for
        // an earlier test's application from being reused.
        for (Class<?> c : new Class<?>[] {Amplitude.class, Class.forName("com.amplitude.api.DatabaseHelper")}) {
            Field f = c.getDeclaredField("instances");
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
    }

    /** The events the Mainspring channel logged ("log <event> [value=<sum>] [<params as JSON>]"), oldest first. */
    private static List<String> mainspring() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainspringLogChannel")) {
            // Only lines starting with "log " are events; the channel's other lines are skipped.
            if (item.msg.startsWith("log ")) events.add(item.msg);
        }
        return events;
    }

    private static String lastMainspring() {
        List<String> events = mainspring();
        // An empty log makes get(-1) throw, which fails the calling test.
        return events.get(events.size() - 1);
    }

    private static JSONObject params(String aLogged) throws Exception {
        // Everything from the first brace onward is parsed, so "log KX value=1.0 {"a":1}" gives
        // {"a":1}. A line without a brace makes substring(-1) throw.
        return new JSONObject(aLogged.substring(aLogged.indexOf('{')));
    }

    /** The last event of that name the Facebook SDK made (it logs each one it creates), or null. */
    private static JSONObject facebook(String aName) throws Exception {
        JSONObject last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            // Lines without a quoted JSON object are skipped.
            int start = item.msg.indexOf("'{");
            if (start < 0) continue;
            // The JSON sits between the quote before the first brace and the last quote on the
            // line.
            JSONObject event = new JSONObject(item.msg.substring(start + 1, item.msg.lastIndexOf('\'')));
            // Later matches replace earlier ones, so the most recent event of that name wins.
            if (aName.equals(event.getString("_eventName"))) last = event;
        }
        return last;
    }

    private SharedPreferences appsFlyer() {
        return app.getSharedPreferences("appsflyer-data", 0);
    }

    /** AppsFlyer keeps the last event it got in its preferences, from its own executor (slow on a busy machine). */
    private void waitForAppsFlyer(String aName) throws Exception {
        // Allows up to three waits: the first two failures are swallowed, and the third is
        // rethrown.
        for (int i = 1; ; i++) {
            try {
                waitFor(() -> aName.equals(appsFlyer().getString("prev_event_name", null)));
                return;
            } catch (AssertionError e) {
                if (i == 3) throw e;
            }
        }
    }

    /** The event_properties of the last event of that type Amplitude stored, or null. */
    private JSONObject amplitude(String aType) throws Exception {
        File file = app.getDatabasePath("com.amplitude.api");
        // The database file does not exist until Amplitude writes its first event, so callers
        // polling for a non-null result keep waiting.
        if (!file.exists()) return null;
        JSONObject last = null;
        // Opened read-only. It is closed in finally, so a row that fails to parse does not leave
        // it open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT event FROM events", null)) {
            while (c.moveToNext()) {
                JSONObject event = new JSONObject(c.getString(0));
                if (aType.equals(event.getString("event_type"))) last = event.getJSONObject("event_properties");
            }
        } finally {
            db.close();
        }
        return last;
    }

    @Test
    public void gameEventReachesEveryChannelUnderItsOwnNames() throws Exception {
        launch();
        // A first argument of 1 produces KUpdateStart, which each channel carries under its own
        // key, with the type "ota".
        CommonSDK_Utils.SDKdataSumit("1", "1.0.0", "1.0.1");

        String ms = lastMainspring();
        assertTrue(ms, ms.startsWith("log KUpdateStart {"));
        JSONObject params = params(ms);
        assertEquals("1.0.0", params.getString("KOldVersion"));
        assertEquals("ota", params.getString("KType"));
        // The category is the app's package name.
        assertEquals(app.getPackageName(), params.getString("KCategory"));

        JSONObject fb = facebook("KUpdateStart");
        assertEquals("ota", fb.getString("fb_content_type"));

        Pair<String, Bundle> fir = lastFirebase();
        assertEquals("KUpdateStart", fir.first);
        assertEquals("ota", fir.second.getString(FirebaseAnalytics.Param.CONTENT_TYPE));

        waitForAppsFlyer("KUpdateStart");
        JSONObject af = new JSONObject(appsFlyer().getString("prev_event_value", null));
        assertEquals("ota", af.getString("af_content_type"));

        waitFor(() -> amplitude("KUpdateStart") != null);
        assertEquals("ota", amplitude("KUpdateStart").getString("KType"));
    }

    @Test
    public void luaUpdateFinishKeepsTheStartVersionsAndTutorialIsMapped() throws Exception {
        launch();
        CommonSDK_Utils.SDKdataSumit("1", "2.0.0", "2.1.0");
        // A 0 after a 1 produces KUpdate with the versions saved from the start, not the 9s passed
        // with it.
        CommonSDK_Utils.SDKdataSumit("0", "9", "9");
        Pair<String, Bundle> fir = lastFirebase();
        assertEquals("KUpdate", fir.first);
        assertEquals("2.0.0", fir.second.getString("KOldVersion"));
        assertEquals("2.1.0", fir.second.getString("KNewVersion"));

        // Code 86 maps to Firebase's tutorial-complete event and to Facebook's tutorial
        // completion, with success as "1" and "true" respectively.
        CommonSDK_Utils.SDKdataSumit("86", "0", "0");
        assertEquals(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, lastFirebase().first);
        assertEquals("1", lastFirebase().second.getString("KSuccess"));
        assertEquals("true", facebook("fb_mobile_tutorial_completion").getString("fb_success"));

        int count = mainspring().size();
        // Code 5 logs nothing to Mainspring, so the count stays the same.
        CommonSDK_Utils.SDKdataSumit("5", "0", "0");
        assertEquals(count, mainspring().size());
    }

    @Test
    public void topUpReportFromLuaIsAPurchaseWithEachChannelsRuleAndUnlocksFirstVip() throws Exception {
        ZuoYaoJi game = launch();
        Games.Achievements.mUnlocked.clear();
        // Signing in to Play Games first lets the purchase unlock the first-VIP achievement
        // checked below.
        RaltatecAndroidSdk.getInstance(game).loginGPGS();
        waitFor(() -> GooglePlayGameServicesExecutor.getInstance(game).isSignedIn());
        List<Pair<String, Bundle>> firebase = FirebaseAnalytics.getInstance(app).mEvents;
        int before = firebase.size();
        // 60 is the quantity and 15000 the price. Mainspring, Facebook and Firebase get 15000 as
        // the value, and Firebase adds quantity 60 and IDR.
        CommonSDK_Utils.onTopUpYN("60", "15000");

        String ms = lastMainspring();
        assertTrue(ms, ms.startsWith("log KPurchase value=15000.0 {"));

        JSONObject fb = facebook("fb_mobile_purchase");
        assertEquals(15000, fb.getDouble("_valueToSum"), 0);
        assertEquals("IDR", fb.getString("fb_currency"));

        // Each top-up adds exactly one Firebase event.
        assertEquals(before + 1, firebase.size());
        Pair<String, Bundle> fir = lastFirebase();
        assertEquals("KPurchase", fir.first);
        assertEquals(15000, fir.second.getDouble(FirebaseAnalytics.Param.VALUE), 0);
        assertEquals(15000, fir.second.getDouble(FirebaseAnalytics.Param.PRICE), 0);
        assertEquals(60, fir.second.getDouble(FirebaseAnalytics.Param.QUANTITY), 0);
        assertEquals("IDR", fir.second.getString(FirebaseAnalytics.Param.CURRENCY));

        // Amplitude stores a KPurchase event and a revenue_amount event; the wait is on the latter
        // before both are read.
        waitFor(() -> amplitude("revenue_amount") != null);
        assertEquals(15000, amplitude("KPurchase").getDouble("KPrice"), 0);
        assertEquals(15000, amplitude("revenue_amount").getDouble("$price"), 0);
        // AppsFlyer leaves purchases with a value to the store.
        assertFalse("af_purchase".equals(appsFlyer().getString("prev_event_name", null)));
        assertTrue(Games.Achievements.mUnlocked.contains("achievement_first_vip_topup"));

        int count = mainspring().size(), after = firebase.size();
        // A quantity that is not a number sends nothing to Mainspring or Firebase.
        CommonSDK_Utils.onTopUpYN("sixty", "15000");
        assertEquals(count, mainspring().size());
        assertEquals(after, firebase.size());
    }

    @Test
    public void loggedInUserReachesTheChannelsAndTheAnalyticsHeaders() throws Exception {
        launch();
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(app);
        // The saved member and last character supply the user id, name and character id that the
        // channels receive.
        prefs.saveMember(new SMember(42, "demo", "Demo", "demo-token", false, 1500000000L, false, "demo@example.com",
                false, "mg", 0, ""));
        prefs.saveLastChar("c9", "Hero", 7, 1);
        RaltatecAndroidSdk.Events events = RaltatecAndroidSdk.getEvents();
        events.onLogin("mg");

        assertEquals("KLogin", lastFirebase().first);
        assertEquals("mg", lastFirebase().second.getString("KLoginMethod"));
        FirebaseAnalytics fir = FirebaseAnalytics.getInstance(app);
        assertEquals("42", fir.mUserId);
        assertEquals("demo", fir.mUserProperties.get("user_name"));
        assertEquals("c9", fir.mUserProperties.get("game_char_id"));
        assertEquals("42", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        waitFor(() -> "42".equals(Amplitude.getInstance().getUserId()));
        String user = events.getAnalyticsUserParameter();
        // The user parameter is URL-encoded key=value pairs in the order shown, with the @
        // becoming %40.
        assertTrue(user, user.contains("game_char_id=c9&game_vip_server=1&level=7&login_from=mg&product_id=1001"
                + "&user_email=demo%40example.com&user_id=42&user_is_vip=false&user_name=demo"));

        // After URL-decoding, the header splits on ':' into the "MS cgid-demo" label, a middle
        // value and a hash.
        String[] auth = URLDecoder.decode(events.getAnalyticsAuthHeader(), "UTF-8").split(":");
        assertEquals("MS cgid-demo", auth[0]);
        // The hash is the MD5 of "cgid-demo:", the middle value, ":" and the app secret, so for a
        // middle value t it is Md5("cgid-demo:t:" + secret).
        assertEquals(NCryptoUtils.Md5("cgid-demo:" + auth[1] + ":" + app.getString(R.string.sdk_app_secret)), auth[2]);
        for (String request : backend.mRequests) {
            assertTrue(request, request.contains("Analytics-auth") && request.contains("Analytics-user"));
        }
        // The top-up init request also sends both values, as the analytics_user and analytics_auth
        // fields.
        MgSdkOkHttp3RequestFactory.getInstance(app).postTopupInitiationRequestPckg(1, (short) 2, "demo-token", 3,
                null, null, (code, body) -> { });
        waitFor(() -> backend.mRequests.toString().contains("/billing/topup/init"));
        String init = backend.mRequests.get(backend.mRequests.size() - 1);
        assertTrue(init, init.contains("analytics_user=" + user) && init.contains("analytics_auth=MS"));

        events.onLogout();
        assertEquals("", events.getAnalyticsUserParameter());
    }

    @Test
    public void lifecycleAndPushReachTheChannels() throws Exception {
        // Taken before launch so that it bounds how long the app has been active.
        long start = System.currentTimeMillis();
        launch();
        ActivityController<ZuoYaoJi> game = controller;
        // Activation is the first Mainspring event, with value 1.0, and Facebook gets no event
        // under that name.
        assertEquals("log KActivateApp value=1.0", mainspring().get(0));
        assertNull(facebook("KActivateApp"));

        Bundle push = new Bundle();
        push.putString("id", "p7");
        // A push bundle on a new intent logs KPushOpen with the bundle's id and the intent's
        // action.
        game.newIntent(new Intent("open").putExtra("push", push));
        String open = lastMainspring();
        assertTrue(open, open.startsWith("log KPushOpen {"));
        assertEquals("p7", params(open).getString("KId"));
        assertEquals("open", params(open).getString("KAction"));
        // An ignored push is reported to Firebase as KPushIgnore, with its id.
        RaltatecAndroidSdk.getEvents().onPushNotificationIgnore(app, "p8", "dismiss");
        assertEquals("KPushIgnore", lastFirebase().first);
        assertEquals("p8", lastFirebase().second.getString("KId"));

        // Pausing and stopping logs KDeactivateApp, with the active time as its value.
        game.pause().stop();
        assertTrue(lastMainspring(), lastMainspring().startsWith("log KDeactivateApp value="));
        assertEquals("KDeactivateApp", lastFirebase().first);
        // the seconds since activation, which came after start
        double seconds = lastFirebase().second.getDouble(FirebaseAnalytics.Param.VALUE);
        // The seconds must be positive and no more than the time since start; for example, 2.5 s
        // needs at least 2500 ms to have elapsed.
        assertTrue(seconds + " s", seconds > 0 && seconds * 1000 <= System.currentTimeMillis() - start);
        // Amplitude writes from its own thread, so its copy is polled.
        waitFor(() -> amplitude("KDeactivateApp") != null);
    }
}
