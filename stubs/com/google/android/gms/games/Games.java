// Stand-in for Google Play Games services' Games (Play Games is not on this machine): the API entry points;
// achievements, scores and stats are kept by the stand-in objects below.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.stats.Stats;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Stats Stats = new Stats();

    public static PendingResult<Status> signOut(GoogleApiClient aClient) {
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS, "signed out"));
    }

    public static final class GamesOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder setShowConnectingPopup(boolean aShow) {
                return this;
            }
        }
    }
}
