// Stand-in for Google Play Games services' Stats (Play Games is not on this machine): counts the Play Games
// sessions of this install (SharedPreferences) and reports them; figures only the server could know are unset.
package com.google.android.gms.games.stats;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class Stats {
    private static final long KDayMs = 24L * 60 * 60 * 1000;

    public static final class LoadPlayerStatsResult implements Result {
        private final Status mStatus;
        private final PlayerStats mPlayerStats;

        LoadPlayerStatsResult(Status aStatus, PlayerStats aPlayerStats) {
            mStatus = aStatus;
            mPlayerStats = aPlayerStats;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public PlayerStats getPlayerStats() {
            return mPlayerStats;
        }
    }

    private static SharedPreferences prefs(Context aContext) {
        return aContext.getSharedPreferences("gms_games_stats", Context.MODE_PRIVATE);
    }

    /** Called by the stand-in GoogleApiClient each time a Play Games client connects. */
    public void countSession(Context aContext) {
        SharedPreferences lPrefs = prefs(aContext);
        long lNow = System.currentTimeMillis();
        long lLast = lPrefs.getLong("last", lNow);
        // Days since last played is the whole days between this connect and the one before it, so
        // a connect 50 hours after the last stores 2 and the very first stores 0; Play Games works
        // this out on its server.
        lPrefs.edit().putInt("sessions", lPrefs.getInt("sessions", 0) + 1)
                .putInt("days", (int) ((lNow - lLast) / KDayMs)).putLong("last", lNow).apply();
    }

    public PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient aClient, boolean aForceReload) {
        if (!aClient.isConnected()) {
            return new PendingResult<>(new LoadPlayerStatsResult(
                    new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "not signed in"), null));
        }
        SharedPreferences lPrefs = prefs(aClient.getContext());
        final int lSessions = lPrefs.getInt("sessions", 0);
        final int lDays = lPrefs.getInt("days", 0);
        PlayerStats lStats = new PlayerStats() {
            public float getAverageSessionLength() { return UNSET_VALUE; }
            public float getChurnProbability() { return UNSET_VALUE; }
            public int getDaysSinceLastPlayed() { return lDays; }
            public float getHighSpenderProbability() { return UNSET_VALUE; }
            public int getNumberOfPurchases() { return (int) UNSET_VALUE; }
            public int getNumberOfSessions() { return lSessions; }
            public float getSessionPercentile() { return UNSET_VALUE; }
            public float getSpendPercentile() { return UNSET_VALUE; }
            public float getSpendProbability() { return UNSET_VALUE; }
            public float getTotalSpendNext28Days() { return UNSET_VALUE; }
        };
        return new PendingResult<>(new LoadPlayerStatsResult(new Status(CommonStatusCodes.SUCCESS, "loaded"), lStats));
    }
}
