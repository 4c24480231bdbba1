/*
 * Copies a Play Games PlayerStats into plain fields once, in the constructor, and serves them
 * through getters. Every field starts at -1, so a null PlayerStats gives an object whose ten
 * getters all return -1, the same marker Play Games uses for a value it doesn't have.
 */
package id.co.raltatec.android.gameservices;

import com.google.android.gms.games.stats.PlayerStats;

/**
 * Copy of a Play Games PlayerStats; every value is -1 (Play Games' "unset") when there were no stats.
 */
public class MgPlayerStats {
    /**
     * Field initializers run before the constructor body, so these -1 values remain whenever the
     * constructor gets null.
     */
    private float mAverageSessionLength = -1;
    private float mChurnProbability = -1;
    private int mDaysSinceLastPlayed = -1;
    private float mHighSpenderProbability = -1;
    private int mNumberOfPurchases = -1;
    private int mNumberOfSessions = -1;
    private float mSessionPercentile = -1;
    private float mSpendPercentile = -1;
    private float mSpendProbability = -1;
    private float mTotalSpendNext28Days = -1;

    /**
     * A non-null argument overwrites all ten fields, so a -1 from the source and a missing
     * PlayerStats look the same to callers.
     */
    public MgPlayerStats(PlayerStats aStats) {
        if (aStats != null) {
            mAverageSessionLength = aStats.getAverageSessionLength();
            mChurnProbability = aStats.getChurnProbability();
            // Days since last played and the two counts are ints; the other seven values are
            // floats, matching the PlayerStats getters.
            mDaysSinceLastPlayed = aStats.getDaysSinceLastPlayed();
            mHighSpenderProbability = aStats.getHighSpenderProbability();
            mNumberOfPurchases = aStats.getNumberOfPurchases();
            mNumberOfSessions = aStats.getNumberOfSessions();
            mSessionPercentile = aStats.getSessionPercentile();
            mSpendPercentile = aStats.getSpendPercentile();
            mSpendProbability = aStats.getSpendProbability();
            mTotalSpendNext28Days = aStats.getTotalSpendNext28Days();
        }
    }

    public float getAverageSessionLength() { return mAverageSessionLength; }

    public float getChurnProbability() { return mChurnProbability; }

    public int getDaysSinceLastPlayed() { return mDaysSinceLastPlayed; }

    public float getHighSpenderProbability() { return mHighSpenderProbability; }

    public int getNumberOfPurchases() { return mNumberOfPurchases; }

    public int getNumberOfSessions() { return mNumberOfSessions; }

    public float getSessionPercentile() { return mSessionPercentile; }

    public float getSpendPercentile() { return mSpendPercentile; }

    public float getSpendProbability() { return mSpendProbability; }

    public float getTotalSpendNext28Days() { return mTotalSpendNext28Days; }
}
