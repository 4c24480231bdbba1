// Stand-in for Google Play Games services' Leaderboards (Play Games is not on this machine): the best
// submitted score per leaderboard is kept in memory; the leaderboard screen is an Intent.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
    public final Map<String, Long> mBestScores = new HashMap<>();

    public synchronized void submitScore(GoogleApiClient aClient, String aLeaderboardId, long aScore) {
        Long lBest = mBestScores.get(aLeaderboardId);
        if (lBest == null || aScore > lBest) {
            mBestScores.put(aLeaderboardId, aScore);
        }
    }

    public Intent getLeaderboardIntent(GoogleApiClient aClient, String aLeaderboardId) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", aLeaderboardId);
    }
}
