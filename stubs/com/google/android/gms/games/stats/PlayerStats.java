// Stand-in for Google Play Games services' PlayerStats (Play Games is not on this machine); UNSET_VALUE marks
// a figure the service does not know.
package com.google.android.gms.games.stats;

public interface PlayerStats {
    float UNSET_VALUE = -1.0f;

    float getAverageSessionLength();

    float getChurnProbability();

    int getDaysSinceLastPlayed();

    float getHighSpenderProbability();

    int getNumberOfPurchases();

    int getNumberOfSessions();

    float getSessionPercentile();

    float getSpendPercentile();

    float getSpendProbability();

    float getTotalSpendNext28Days();
}
