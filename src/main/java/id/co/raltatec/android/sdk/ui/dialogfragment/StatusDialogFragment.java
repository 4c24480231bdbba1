/*
 * Builds a one-button message dialog whose touch-outside behaviour is fixed when the fragment is
 * created and read back from its arguments when the dialog is built. Only the OK button reports to
 * the listener; this class defines no cancel callback.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message with an OK button; OK tells the click listener.
 */
public class StatusDialogFragment extends BaseDialogFragment {
    /**
     * Arguments key for the touch-outside flag. Keeping the flag in the Bundle lets a re-created
     * fragment apply the same setting.
     */
    private static final String KArgTouchOutside = "touchOutside";

    private StatusDialogFragmentClickListener mClickListener;

    /**
     * Ties touch-outside to the cancel flag: newInstance(a, msg, false) stores false for both.
     */
    public static StatusDialogFragment newInstance(Activity aActivity, String aMessage, boolean aCancelable) {
        return newInstance(aActivity, aMessage, aCancelable, aCancelable);
    }

    public static StatusDialogFragment newInstance(Activity aActivity, String aMessage, boolean aCancelable,
                                                   boolean aCanceledOnTouchOutside) {
        StatusDialogFragment fragment = withArguments(new StatusDialogFragment(), aMessage, aCancelable);
        // Added after withArguments so it lands in the same Bundle the base class filled.
        fragment.getArguments().putBoolean(KArgTouchOutside, aCanceledOnTouchOutside);
        return fragment;
    }

    public void setStatusDialogFragmentClickListener(StatusDialogFragmentClickListener aListener) {
        mClickListener = aListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle aSavedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(getMessage())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface aDialog, int aWhich) {
                        if (mClickListener != null) mClickListener.onOK();
                    }
                })
                .create();
        // A missing key reads as false, and then a touch outside the dialog does not cancel it.
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean(KArgTouchOutside));
        return dialog;
    }

    public interface StatusDialogFragmentClickListener {
        void onOK();
    }
}
