// Stand-in for Google Play Games services' Achievements (Play Games is not on this machine): unlocked
// achievements and incremental steps are kept in memory; the achievements screen is an Intent.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Achievements {
    public final Set<String> mUnlocked = new LinkedHashSet<>();
    public final Map<String, Integer> mSteps = new HashMap<>();

    public synchronized void unlock(GoogleApiClient aClient, String aId) {
        mUnlocked.add(aId);
    }

    public synchronized void increment(GoogleApiClient aClient, String aId, int aNumSteps) {
        Integer lSteps = mSteps.get(aId);
        mSteps.put(aId, (lSteps == null ? 0 : lSteps) + aNumSteps);
    }

    public Intent getAchievementsIntent(GoogleApiClient aClient) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
