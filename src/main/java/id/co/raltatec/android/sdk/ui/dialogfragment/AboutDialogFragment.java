/*
 * Builds an about dialog from the message in the arguments plus the game name, version, SDK
 * constants and support address, all read when the dialog is created. newInstance stores the
 * message through BaseDialogFragment.withArguments, and onCreateDialog reads it back with
 * getMessage.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.common.ManifestData;

/**
 * The game's name and version, the given message, the SDK version and the support address.
 */
public class AboutDialogFragment extends BaseDialogFragment {

    public static AboutDialogFragment newInstance(Activity aActivity, String aMessage) {
        // Stores aMessage in the arguments and makes the dialog cancelable.
        return withArguments(new AboutDialogFragment(), aMessage, true);
    }

    @Override
    public Dialog onCreateDialog(Bundle aSavedInstanceState) {
        Activity activity = getActivity();
        // The title joins the game name and its version name with a space. The message appends the
        // SDK version name and code and then the platform's support address.
        return new AlertDialog.Builder(activity)
                .setTitle(ManifestData.getGameName(activity) + " " + NAppUtils.GetVersionName(activity))
                .setMessage(getMessage() + "\n\nSDK " + Constants.KVersionName + " (" + Constants.KVersionCode + ")\n"
                        + ManifestData.getPlatform(activity).getSupportEmailAddress())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
