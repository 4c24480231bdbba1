/*
 * Exercises the SDK's push messages, push-token upload, install referrer, rewards, app invites and
 * ad videos inside the game's process. Most checks read the request lines kept in
 * backend.mRequests, either through count() or as a whole string, and the Firebase events kept in
 * FirebaseAnalytics.mEvents. The push and referrer tests drive the service and receiver directly,
 * as Android would, and the other tests call launch() first. Asynchronous results are awaited
 * through waitFor with a condition.
 */
package com.raltatec.android.CGID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.util.Pair;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.manager.SharedSettingsManager;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.service.MgGcmListenerService;
import id.co.raltatec.android.sdk.service.MgInstallReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Rewards, push messages and tokens, and the install referrer. */
public class RewardsAndPushTest extends GameTestBase {

    private int count(String aPath) {
        int n = 0;
        // The trailing space makes the match end at the path, so "/game/reward" does not also
        // count "/game/rewards"; the count is taken over a copy of the list.
        for (String r : new ArrayList<>(backend.mRequests)) if (r.startsWith("POST /v1" + aPath + " ")) n++;
        return n;
    }

    /**
     * Every message has the id push-9, which later checks follow into the KId event parameter and
     * the opening intent.
     */
    private static RemoteMessage message(String aTitle, String aBody) {
        Bundle data = new Bundle();
        data.putString("from", "sender");
        data.putString("id", "push-9");
        data.putString("title", aTitle);
        data.putString("body", aBody);
        return new RemoteMessage(data);
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensTheGame() throws Exception {
        MgGcmListenerService service = Robolectric.buildService(MgGcmListenerService.class).create().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service.onMessageReceived(message("", "body"));
        // A message with an empty title posts no notification at all.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        service.onMessageReceived(message("Event", "Double gold today"));
        // The service posts under the fixed id 123, so the notification can be looked up without
        // scanning.
        Notification n = shadowOf(nm).getNotification(123);
        assertEquals("reminder_01", n.getChannelId());
        assertEquals("Event", shadowOf(n).getContentTitle().toString());
        // The small icon has to be the app's ic_notif drawable, which is looked up by name.
        assertEquals(app.getResources().getIdentifier("ic_notif", "drawable", app.getPackageName()), n.getSmallIcon().getResId());
        assertEquals("KPushReceive", lastFirebase().first);
        assertEquals("push-9", lastFirebase().second.getString("KId"));

        // The saved intent is the one wrapped in the PendingIntent, and the message's data rides
        // along in it as the "push" bundle extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ZuoYaoJi.class.getName(), open.getComponent().getClassName());
        assertEquals("push-9", open.getBundleExtra("push").getString("id"));
        launch();
        // The game is launched first so the SDK is ready, and then a second activity is built from
        // the notification's intent, as a tap would do.
        Robolectric.buildActivity(ZuoYaoJi.class, open).setup();
        Bundle opened = null;
        // The loop keeps the last KPushOpen event; if none was logged, opened stays null and the
        // next line throws NullPointerException.
        for (Pair<String, Bundle> e : FirebaseAnalytics.getInstance(app).mEvents) if (e.first.equals("KPushOpen")) opened = e.second;
        assertEquals("push-9", opened.getString("KId"));
    }

    @Test
    public void newTokenIsSentOnceAndHandedToFacebook() throws Exception {
        launch();
        // Launching alone uploads the token once.
        waitFor(() -> count("/member/update/pushToken") == 1);
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(app);
        // The saved token has to match the instance-id token before the repeat sends below are
        // tested.
        waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(prefs.loadPushToken()));

        MgGcmListenerService service = Robolectric.buildService(MgGcmListenerService.class).create().get();
        service.onNewToken(FirebaseInstanceId.getInstance().getToken());
        // Resending the same token and sending an empty one must not post again.
        service.onNewToken("");
        // The pause gives a stray post time to reach the backend, so the count below cannot pass
        // too early.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(1, count("/member/update/pushToken"));
        // The method is private and static, so it is made accessible and invoked with a null
        // receiver.
        Method fbToken = AppEventsLogger.class.getDeclaredMethod("getPushNotificationsRegistrationId");
        fbToken.setAccessible(true);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), fbToken.invoke(null));
    }

    @Test
    public void tokenServiceInAProcessTheGameDidNotStartReachesTheBackend() throws Exception {
        // A fresh process: nothing has initialized Facebook; Android creates the manifest's providers first.
        Field fbInitialized = FacebookSdk.class.getDeclaredField("sdkInitialized");
        fbInitialized.setAccessible(true);
        // Clearing the private flag puts Facebook back in the uninitialized state of a new
        // process.
        fbInitialized.set(null, false);
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider listed in the manifest is loaded by class name and created with its
            // ProviderInfo, which is the only setup this process gets before the service runs.
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
        Robolectric.buildService(MgGcmListenerService.class).create().get().onNewToken("token-7");
        // Both conditions are needed: exactly one upload, and that upload carries this service's
        // token.
        waitFor(() -> count("/member/update/pushToken") == 1 && backend.mRequests.toString().contains("fcm_token=token-7"));
    }

    @Test
    public void installReferrerUtmFieldsGoWithTheInstallPost() throws Exception {
        new MgInstallReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dfacebook%26utm_campaign%3Dspring"));
        // This referrer ends in an incomplete escape, and the assertion below shows that the value
        // saved first is kept.
        new MgInstallReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dad%2"));
        assertEquals("utm_source=facebook&utm_campaign=spring", SharedPreferencesManager.getInstance(app).loadInstallReferrer());
        launch();
        String install = backend.mRequests.toString();
        // The expected text is a piece of the request's printed form, so it depends on the order
        // of the ref_ fields: ref_campaign=spring comes before ref_source=facebook.
        assertTrue(install, install.contains("ref_campaign=spring, ref_source=facebook"));
    }

    @Test
    public void rewardIsNotifiedOncePerMemberForTheSavedTypes() throws Exception {
        ZuoYaoJi game = launch();
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(app);
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        final List<Object> checked = new ArrayList<>();
        sdk.checkReward(game, "c1", "rate", (e, id, msg) -> checked.add(e));
        // With no member saved, the check fails with KErrAccessDenied before the callback returns,
        // so the result can be read at once.
        assertEquals(TError.KErrAccessDenied, checked.get(0));

        prefs.saveMember(new SMember(1, "demo", "Demo Player", "demo-token", false, 1500000000L, true,
                "demo@example.com", false, "mg", 0, ""));
        sdk.checkReward(game, "c1", "gold", (e, id, msg) -> checked.add(e));
        // A "gold" check also answers at once, with KErrNotFound, and the last assertion shows it
        // never reaches the backend.
        assertEquals(TError.KErrNotFound, checked.get(1));
        sdk.checkReward(game, "c1", "rate", (e, id, msg) -> checked.add(e));
        // A "rate" check goes to the backend and answers later, so the test waits for the third
        // result.
        waitFor(() -> checked.size() == 3);
        assertEquals(TError.KErrNotFound, checked.get(2));

        sdk.notifyReward(game, "c1", "rate");
        waitFor(() -> game.getFragmentManager().getFragments().size() > 0);
        // notifyReward posts once to /game/reward, and the test waits for the fragment it shows
        // before counting.
        assertEquals(1, count("/game/reward"));
        final List<String> rewardIds = new ArrayList<>();
        sdk.checkReward(game, "c1", "rate", (e, id, msg) -> rewardIds.add(id));
        waitFor(() -> rewardIds.size() == 1);
        // The reward id returned by the check is the one that has to be confirmed.
        sdk.notifyRewardSuccess(game, "c1", "rate", rewardIds.get(0));
        waitFor(() -> "1".equals(prefs.loadReceivedRewardMembers("rate")));
        sdk.checkReward(game, "c1", "rate", (e, id, msg) -> checked.add(e));
        // Once the member is recorded for "rate", the check answers KErrAlreadyExists at once,
        // with no wait.
        assertEquals(TError.KErrAlreadyExists, checked.get(3));
        assertFalse(backend.mRequests.toString().contains("type=gold"));
    }
    @Test
    public void appInviteIsRegisteredOnceWithThePromoCodeFromTheAppLink() throws Exception {
        ZuoYaoJi game = launch();
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(app);
        prefs.saveMember(new SMember(1, "demo", "Demo Player", "demo-token", false, 1500000000L, true,
                "demo@example.com", false, "mg", 0, ""));
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        // This first check runs with no promotion code saved.
        sdk.checkAppInvites(game, "c1");

        Bundle appLink = new Bundle();
        appLink.putString("target_url", "https://cgid.example.com/invite?referral=2");
        // The referral value in the app link's target_url becomes the saved promotion code "2"
        // when the game opens from that intent.
        game = Robolectric.buildActivity(ZuoYaoJi.class, new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLink)).setup().get();
        waitFor(() -> "2".equals(prefs.loadAppInvitePromotionCode()));
        sdk.checkAppInvites(game, "c1");
        // The check uses the code and clears it, and the product-1001 game setting is marked as
        // having done invites.
        waitFor(() -> prefs.loadAppInvitePromotionCode().isEmpty());
        assertTrue(SharedSettingsManager.getInstance(game).getGameSettingFromProductId(1001).hasDoneInvites());
        prefs.saveAppInvitePromotionCode("2");
        sdk.checkAppInvites(game, "c1");
        waitFor(() -> true);
        // Saving the code again does not lead to a second execute call once invites are marked
        // done.
        assertEquals(1, count("/member/invite/execute"));
        assertTrue(backend.mRequests.toString().contains("inviter_id=2"));

        sdk.openAppInvites(game, "c1", null);
        // Opening invites with a null third argument still posts /member/invite/init once.
        waitFor(() -> count("/member/invite/init") == 1);
    }

    @Test
    public void adVideoRewardsItsListenerOnceLoaded() throws Exception {
        ZuoYaoJi game = launch();
        final List<String> results = new ArrayList<>();
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
        sdk.showAdVideo(game, (e, type, amount) -> results.add(e + " " + type + " " + amount));
        sdk.showAdVideo(game, (e, type, amount) -> results.add(e + " " + type + " " + amount));
        // A loaded ad rewards each listener before showAdVideo returns, with type "reward" and
        // amount 1.
        assertEquals("[KErrNone reward 1, KErrNone reward 1]", results.toString());
        RaltatecAndroidSdk.getEvents().onDestroy(game);
        sdk.showAdVideo(game, (e, type, amount) -> results.add(e + " " + type + " " + amount));
        // After the SDK's events handler sees the game destroyed, showing an ad fails with
        // KErrNotReady, a null type and amount 0.
        assertEquals("KErrNotReady null 0", results.get(2));
    }
}
