// Stand-in for the Play Games samples' BaseGameUtils helper (not served from Maven Central): starts a
// connection failure's resolution, or shows the error text.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {

    /** True when a resolution was started; false when the error was shown instead. */
    public static boolean resolveConnectionFailure(Activity aActivity, GoogleApiClient aClient,
            ConnectionResult aResult, int aRequestCode, String aFallbackErrorMessage) {
        if (aResult.hasResolution()) {
            try {
                aResult.startResolutionForResult(aActivity, aRequestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // The resolution intent was cancelled: try connecting again.
                aClient.connect();
                return false;
            }
        }
        String lMessage = aResult.getErrorMessage() != null ? aResult.getErrorMessage() : aFallbackErrorMessage;
        new AlertDialog.Builder(aActivity).setMessage(lMessage).setNeutralButton(android.R.string.ok, null).show();
        return false;
    }
}
