package id.co.raltatec.android.sdk.ui.listener;

import id.co.raltatec.android.gameservices.MgPlayerStats;

/**
 * Receives the Play Games player stats, or null when the player is not signed in or loading failed.
 */
public interface PlayerStatsCallback {
    void onResult(MgPlayerStats aStats);
}
