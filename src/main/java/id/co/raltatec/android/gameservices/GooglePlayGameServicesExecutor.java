/*
 * Wraps a Google Play Games API client in one shared instance that signs the player in and out,
 * unlocks and increments achievements, submits leaderboard scores, opens the achievements and
 * leaderboard screens and loads player stats. Callers pass the host context through getInstance,
 * forward the activity's onResume and onActivityResult, and receive results through the listener.
 * Each connect attempt ends in onConnected or onConnectionFailed. A resolvable failure opens the
 * account prompt under request code 9001, whose result re-enters through onActivityResult and
 * connects again. The code of the action that started sign-in is kept in mRequestCode and passed
 * back on every later onSignedIn.
 */
package id.co.raltatec.android.gameservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;
import com.google.example.games.basegameutils.BaseGameUtils;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.Constants;

public class GooglePlayGameServicesExecutor implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Replaced on every getInstance call; the display and resolution paths cast it to Activity, so
     * it must be an Activity whenever those paths run.
     */
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private MGooglePlayGameServicesExecutorListener mListener;

    /**
     * Created lazily by getInstance and then reused by every later call.
     */
    private static GooglePlayGameServicesExecutor mInstance;

    /**
     * Set while BaseGameUtils handles a failure so that further failures are ignored; cleared by
     * the 9001 result, by a false return from the resolve attempt, or when a new client is built.
     */
    private boolean mResolvingConnectionFailure = false;
    /**
     * True when the current connect was requested by the player; only then does a failure without
     * a resolution start the sign-in flow.
     */
    private boolean mSignInClicked = false;
    /**
     * Request code passed back through onSignedIn so the listener can tell which action led to
     * sign-in: 9001 for plain sign-in, 9002 from displayAchievements, 9003 from
     * displayLeaderboards.
     */
    private int mRequestCode = 9001;
    /**
     * Unlike isSignedIn(), which asks the client, this records that a sign-in was reported to the
     * listener; onResume and onConnectionFailed both branch on it.
     */
    private boolean isSignedIn;

    private GooglePlayGameServicesExecutor() {
    }

    /**
     * Each call swaps in the given context but keeps any listener set earlier.
     */
    public static GooglePlayGameServicesExecutor getInstance(Context aContext) {
        NLog.d(Constants.KTagPrefix + "GPGSE", "getInstance()");
        if (mInstance == null) {
            mInstance = new GooglePlayGameServicesExecutor();
        }
        mInstance.mContext = aContext;
        return mInstance;
    }

    /**
     * Passing null removes the previous listener, which also stops onConnected from setting
     * isSignedIn.
     */
    public static GooglePlayGameServicesExecutor getInstance(
            Context aContext, MGooglePlayGameServicesExecutorListener aListener) {
        GooglePlayGameServicesExecutor lExecutor = getInstance(aContext);
        lExecutor.mListener = aListener;
        return lExecutor;
    }

    public boolean isSignedIn() {
        NLog.d(Constants.KTagPrefix + "GPGSE", "isSignedIn() called");
        // False until signIn has built the client, so every game action below does nothing before
        // the first sign-in.
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * The code is stored first so that the onSignedIn fired later carries the action that started
     * sign-in, e.g. 9002 when displayAchievements had to sign in.
     */
    private void signIn(int aRequestCode) {
        mRequestCode = aRequestCode;
        signIn(true);
    }

    /**
     * Resets the code to 9001, which otherwise keeps the value left by the last display call.
     */
    public void signIn() {
        signIn(9001);
    }

    /**
     * The client is built once and reused; later calls only update the click flag and connect
     * again. This overload leaves mRequestCode unchanged.
     */
    public void signIn(boolean aSignInClicked) {
        NLog.d(Constants.KTagPrefix + "GPGSE", "signIn() called");
        if (mGoogleApiClient == null) {
            NLog.d(Constants.KTagPrefix + "GPGSE", "mGoogleApiClient init");
            // Create the Google Play Games API client if it doesn't already exist.
            mGoogleApiClient = new GoogleApiClient.Builder(mContext, this, this)
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES).build();

            // reset flag
            mResolvingConnectionFailure = false;
        }

        mSignInClicked = aSignInClicked;

        // Extended API's
        Games.GamesOptions.builder().setShowConnectingPopup(true);

        // Connect to the GoogleApiClient.
        mGoogleApiClient.connect();
    }

    public void onResume() {
        NLog.d(Constants.KTagPrefix + "GPGSE", "onResume() called");
        // Both checks must pass: the field says a sign-in was reported and the method says the
        // client is still connected.
        if (isSignedIn && isSignedIn()) {
            NLog.d(Constants.KTagPrefix + "GPGSE", "is signed in, reconnect");
            mGoogleApiClient.reconnect();
        } else {
            NLog.d(Constants.KTagPrefix + "GPGSE", "not signed in");
        }
    }

    public void signOut() {
        NLog.d(Constants.KTagPrefix + "GPGSE", "signOut() called");

        // Games.signOut needs a connected client, so it runs before disconnect.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mSignInClicked = false;

            Games.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();

            isSignedIn = false;
        }

        // The listener hears onSignedOut with no error even when nothing was connected.
        if (mListener != null) {
            mListener.onSignedOut(TError.KErrNone);
        }
    }

    /**
     * When not signed in the unlock is dropped, not kept for later.
     */
    public void unlockAchievement(String aAchievementId) {
        if (isSignedIn()) {
            Games.Achievements.unlock(mGoogleApiClient, aAchievementId);
        }
    }

    /**
     * Dropped when not signed in; otherwise the achievement advances by aIncrementValue steps.
     */
    public void unlockIncrementalAchievement(String aAchievementId, int aIncrementValue) {
        if (isSignedIn()) {
            Games.Achievements.increment(mGoogleApiClient, aAchievementId, aIncrementValue);
        }
    }

    /**
     * When not signed in this only signs in with 9002; a successful sign-in reports 9002 through
     * onSignedIn but does not open the screen, so the caller must call this again.
     */
    public void displayAchievements() {
        if (!isSignedIn()) {
            signIn(9002);
        } else {
            ((Activity) mContext).startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 9002);
        }
    }

    /**
     * When not signed in the score is dropped.
     */
    public void setLeaderboard(String aLeaderboardId, int aScore) {
        if (isSignedIn()) {
            Games.Leaderboards.submitScore(mGoogleApiClient, aLeaderboardId, aScore);
        }
    }

    /**
     * Same pattern with 9003; the leaderboard id is not stored, so after sign-in the caller passes
     * it again.
     */
    public void displayLeaderboards(String aLeaderboardId) {
        if (!isSignedIn()) {
            signIn(9003);
        } else {
            ((Activity) mContext).startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, aLeaderboardId), 9003);
        }
    }

    /**
     * Only the 9001 result of the account prompt is handled; results from the 9002 and 9003
     * screens are ignored.
     */
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
        NLog.d(Constants.KTagPrefix + "GPGSE", "onActivityResult, aRequestCode: " + aRequestCode);

        // Both flags are cleared before branching so that a later failure can start a new
        // resolution.
        if (aRequestCode == 9001) {
            mSignInClicked = false;
            mResolvingConnectionFailure = false;

            if (aResultCode == Activity.RESULT_OK) {
                // The resolution succeeded, connect again.
                mGoogleApiClient.connect();
            } else if (aResultCode == Activity.RESULT_CANCELED) {
                // Cancelled
                NLog.d(Constants.KTagPrefix + "GPGSE", "User canceled login, need to save this");
                // Reports the cancel with the stored request code, so a cancelled sign-in started
                // by displayLeaderboards arrives as 9003.
                if (mListener != null)
                    mListener.onSignedIn(TError.KErrCancel, mRequestCode, "User cancaled login");

            } else {
                // Give up, we have tried so hard
                if (mListener != null)
                    mListener.onSignedIn(TError.KErrGeneral, mRequestCode, "Failed to sign in, Please try again");
            }
        }
    }

    // Called when we have failed to connect to the player's account. We need
    // to provide a
    // UI so that the user can enter account information, or retry.
    @Override
    public void onConnectionFailed(ConnectionResult aConnectionResult) {
        NLog.d(Constants.KTagPrefix + "GPGSE",
                "onConnectionFailed :: error code: "
                        + aConnectionResult.getErrorCode());
        NLog.d(Constants.KTagPrefix + "GPGSE",
                "onConnectionFailed :: error message: "
                        + aConnectionResult.getErrorMessage());

        // Checked in order: a resolvable failure, then a resolution already running, then a
        // player-started sign-in. An automatic connect that fails with no resolution and no click
        // ends here without telling the listener.
        if (aConnectionResult.hasResolution()) {
            NLog.d(Constants.KTagPrefix + "GPGSE", "onConnectionFailed :: hasResolution");
            // A resolvable failure after a reported sign-in is treated as the session being lost:
            // the listener gets KErrAccessDenied and no account prompt is shown.
            if (isSignedIn) {
                NLog.d(Constants.KTagPrefix + "GPGSE", "onConnectionFailed :: has signed in, but signed out inapp is not clicked");
                if (mListener != null)
                    mListener.onSignedOut(TError.KErrAccessDenied);
                isSignedIn = false;
            } else {
                // Uses 9001 so the result reaches the one request code that onActivityResult
                // handles.
                try {
                    // connect to user gmail account.
                    aConnectionResult.startResolutionForResult((Activity) mContext, 9001);
                } catch (IntentSender.SendIntentException e) {
                    // The intent was canceled before it was sent.
                    NLog.d(Constants.KTagPrefix + "GPGSE", "onConnectionFailed :: startResolutionForResult :: Intent Exception");
                    e.printStackTrace();
                    mGoogleApiClient.connect();
                }
            }
        } else if (mResolvingConnectionFailure) {
            // If we are already resolving this error, we don't need to do
            // anything more here.
            NLog.d(Constants.KTagPrefix + "GPGSE", "onConnectionFailed :: Already resolving");
        } else if (mSignInClicked) {
            // If the sign in button was clicked or if auto sign-in is enabled,
            // launch the sign-in flow
            mSignInClicked = false;
            // Set before calling BaseGameUtils so that failures arriving during its handling take
            // the already-resolving branch.
            mResolvingConnectionFailure = true;

            NLog.d(Constants.KTagPrefix + "GPGSE", "onConnectionFailed :: launch the sign-in flow");

            // Attempt to resolve the connection failure using BaseGameUtils.
            if (!BaseGameUtils.resolveConnectionFailure((Activity) mContext,
                    mGoogleApiClient, aConnectionResult, 9001,
                    "There was an issue with sign in, please try again later.")) {
                NLog.d(Constants.KTagPrefix + "GPGSE", "onConnectionFailed :: resolveConnectionFailure() called");
                // On a false return the flag is cleared so that the next failure is not skipped as
                // already resolving.
                mResolvingConnectionFailure = false;
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onConnected(Bundle aBundle) {
        NLog.d(Constants.KTagPrefix + "GPGSE", "onConnected()");
        if (aBundle != null) {
            NLog.d(Constants.KTagPrefix + "GPGSE", "Bundle: " + aBundle.toString());
        }

        // we are connected
        if (mListener != null) {
            // Without a listener isSignedIn is never set, so onResume will not reconnect and a
            // later resolvable failure opens the account prompt instead of reporting a sign-out.
            mListener.onSignedIn(TError.KErrNone, mRequestCode, "");
            isSignedIn = true;
        }
    }

    @Override
    public void onConnectionSuspended(int status) {
        // Attempt to reconnect
        NLog.d(Constants.KTagPrefix + "GPGSE", "onConnectionSuspended() - status=" + status);
        // A successful reconnect runs onConnected again, so the listener receives another
        // onSignedIn with the stored request code.
        mGoogleApiClient.connect();
    }


    /**
     * Receives null when the player is not signed in or the stats request fails.
     */
    public interface CheckGPGSPlayerStatsCallback {
        void onResult(MgPlayerStats playerStats);
    }


    /*
    Check player's playstyle, to detect whether player churn soon.
     */
    public void checkPlayerStats(final CheckGPGSPlayerStatsCallback listener) {
        NLog.d(Constants.KTagPrefix + "GPGSE", "checkPlayerStats() Called");

        // This null arrives synchronously, before checkPlayerStats returns; every other outcome
        // arrives later through the result callback.
        if (!isSignedIn()) {
            NLog.d(Constants.KTagPrefix + "GPGSE", "Player haven't logged google play yet. Immediately return null stats");
            listener.onResult(null);
            return;
        }

        // With forceReload false, Play Games may answer from cached stats.
        PendingResult<Stats.LoadPlayerStatsResult> result =
                Games.Stats.loadPlayerStats(mGoogleApiClient, false);
        result.setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>() {
            @Override
            public void onResult(Stats.LoadPlayerStatsResult result) {
                NLog.d(Constants.KTagPrefix + "GPGSE", "checkPlayerStats()onResult");
                Status status = result.getStatus();
                if (status.isSuccess()) {
                    PlayerStats playerStats = result.getPlayerStats();
                    if (playerStats != null) {
                        NLog.d(Constants.KTagPrefix + "GPGSE", "Player stats loaded");
                        // The three checks only write log lines and do not change what the
                        // callback receives.
                        if (playerStats.getDaysSinceLastPlayed() > 7) {
                            NLog.d(Constants.KTagPrefix + "GPGSE", "It's been longer than a week");
                        }
                        if (playerStats.getNumberOfSessions() > 1000) {
                            NLog.d(Constants.KTagPrefix + "GPGSE", "Veteran player");
                        }
                        // A float compared for exact equality, so only a probability of exactly 1
                        // logs; 0.99 does not.
                        if (playerStats.getChurnProbability() == 1) {
                            // Player at risk, consider spending some time with them.
                            NLog.d(Constants.KTagPrefix + "GPGSE", "Player is at high risk of churn");
                        }
                    }
                    // Also reached on success when getPlayerStats returned null; the wrapper is
                    // then built from null.
                    listener.onResult(new MgPlayerStats(playerStats));
                } else {
                    NLog.d(Constants.KTagPrefix + "GPGSE", "Failed to fetch Stats Data status: " + status.getStatusMessage());
                    listener.onResult(null);
                }
            }
        });

    }
}
