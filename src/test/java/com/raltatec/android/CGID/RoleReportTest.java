/*
 * Checks what a role report from Lua, CommonSDK_Utils.UserInformationAllData, leads to: Firebase
 * events, saved last character and level, a /game/server/login post and Play Games level
 * achievements. events() returns only the events logged since its last call, using mSeen as a read
 * position in the captured event list. CommonSDK_Utils keeps its session flags in static fields,
 * so start() resets them and the unlocked-achievement set before each test.
 */
package com.raltatec.android.CGID;

import static com.raltatec.android.CGID.TopupTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.util.Pair;

import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;

/** The game's role report (UserInformationAllData through NewGameHandler). */
public class RoleReportTest extends GameTestBase {
    /**
     * This is the index in mEvents of the first event that events() has not returned yet.
     */
    private int mSeen;

    /** The role report from Lua, run on the main looper by NewGameHandler. */
    private static void report(String aLevel) {
        // The report names role r7 on server id 2, and the assertions below look for those values
        // in the saved data and in the post.
        CommonSDK_Utils.UserInformationAllData("r7", "Hero", aLevel, 2, "S2 Dusk", "1", "0", "", "", "");
        // The report runs through a handler, so the looper is drained before anything is checked.
        ShadowLooper.idleMainLooper();
    }

    /** The Firebase events (name, or name:level for a level up) logged since the last call. */
    private List<String> events() {
        List<Pair<String, Bundle>> all = FirebaseAnalytics.getInstance(app).mEvents;
        List<String> out = new ArrayList<String>();
        for (Pair<String, Bundle> e : all.subList(mSeen, all.size())) {
            // A level-up entry carries its level, so a rise to 25 reads "level_up:25".
            out.add(e.first.equals(FirebaseAnalytics.Event.LEVEL_UP) ? e.first + ":" + e.second.getLong("level") : e.first);
        }
        mSeen = all.size();
        return out;
    }

    /** Launches the game with the session flags cleared as a login (Login2) leaves them. */
    private ZuoYaoJi start() throws Exception {
        ZuoYaoJi game = launch();
        CommonSDK_Utils.submitted = false;
        CommonSDK_Utils.isNewRole = false;
        CommonSDK_Utils.beforeRoleLV = 0;
        Games.Achievements.mUnlocked.clear();
        // The events logged during launch are discarded.
        events();
        return game;
    }

    @Test
    public void newRoleThenLoginReportThenLevelUpUnlocksAchievements() throws Exception {
        ZuoYaoJi game = start();
        SharedPreferencesManager prefs = signIn(app, "demo-token", false);
        RaltatecAndroidSdk.getInstance(game).loginGPGS();
        waitFor(() -> GooglePlayGameServicesExecutor.getInstance(game).isSignedIn());
        // The sign-in events are discarded, so the next list starts with the role report.
        events();

        CommonSDK_Utils.CreateRole("Hero");
        report("1");
        // After CreateRole, the first report logs a character creation and a level-up to the
        // reported level 1.
        assertEquals(Arrays.asList("KCharacterCreation", "level_up:1"), events());

        report("3");
        // The second report logs KGameStart and no level-up, even though the level goes from 1 to
        // 3.
        assertEquals(Arrays.asList("KGameStart"), events());
        assertEquals(2, RaltatecAndroidSdk.getInstance(game).getLastServerInfo().getServerId());
        assertEquals("r7", prefs.loadLastCharId());
        assertEquals("Hero", prefs.loadLastCharName());
        assertEquals(3L, (long) prefs.loadLastLevel());
        waitFor(() -> backend.mRequests.toString().contains("/game/server/login"));
        String posted = backend.mRequests.toString();
        assertTrue(posted, posted.contains("server_id=2") && posted.contains("char_id=r7") && posted.contains("char_level=3")
                && posted.contains("token=demo-token"));

        report("25");
        // A rise from 3 to 25 logs a single level_up:25 and unlocks both the level-10 and level-20
        // achievements, in that order.
        assertEquals(Arrays.asList("level_up:25"), events());
        assertEquals(25L, (long) prefs.loadLastLevel());
        assertEquals(Arrays.asList("achievement_level_10", "achievement_level_20"), new ArrayList<String>(Games.Achievements.mUnlocked));
    }

    @Test
    public void badLevelStopsBeforeEventsNoLevelRiseLogsNothingAndNoUnlockWithoutPlayGames() throws Exception {
        start();
        report("5");
        // Level 5 becomes the starting point, and its events are discarded.
        events();

        try {
            report("Lv.9");
            fail("a non-numeric level must stop the report");
        } catch (NumberFormatException expected) {
        }
        // The exception escapes report(), but the raw level string has already been stored in
        // roleLvs and no event is logged.
        assertEquals("Lv.9", CommonSDK_Utils.roleLvs);
        assertTrue(events().isEmpty());

        report("12");
        assertEquals(Arrays.asList("level_up:12"), events());
        // The rise from 5 to 12 logs a level-up, but nothing is unlocked because Play Games was
        // never signed in.
        assertTrue(Games.Achievements.mUnlocked.isEmpty());
        report("12");
        report("11");
        // Reporting the same level or a lower one logs nothing.
        assertTrue(events().isEmpty());
    }
}
