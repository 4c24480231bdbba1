package id.co.raltatec.android.gameservices;

import id.co.raltatec.android.common.TError;

/**
 * Sign-in results of GooglePlayGameServicesExecutor.
 */
public interface MGooglePlayGameServicesExecutorListener {
    /** aRequestCode tells which action asked for sign-in (9001 sign-in, 9002 achievements, 9003 leaderboards). */
    void onSignedIn(TError aError, int aRequestCode, String aMessage);

    void onSignedOut(TError aError);
}
