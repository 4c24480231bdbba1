/*
 * Builds a two-button AlertDialog from the message the base class holds, and reports the outcome
 * to one optional listener that is set after creation. OK reaches onOK. The Cancel button and a
 * dialog cancel both reach onCancel, each by its own path.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A question with OK and Cancel; Cancel, back and touching outside all tell onCancel.
 */
public class ConfirmDialogFragment extends BaseDialogFragment {
    /**
     * This field is not kept in the arguments, so a fragment the system re-creates has no listener
     * until the host sets it again; every call site checks for null.
     */
    private ConfirmDialogFragmentClickListener mClickListener;

    public static ConfirmDialogFragment newInstance(Context aContext, String aMessage) {
        return withArguments(new ConfirmDialogFragment(), aMessage, true);
    }

    public void setConfirmDialogFragmentClickListener(ConfirmDialogFragmentClickListener aListener) {
        mClickListener = aListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle aSavedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getMessage())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface aDialog, int aWhich) {
                        if (mClickListener != null) mClickListener.onOK();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface aDialog, int aWhich) {
                        if (mClickListener != null) mClickListener.onCancel();
                    }
                })
                .create();
    }

    /**
     * Runs for back and touch-outside cancels. A button click dismisses rather than cancels the
     * dialog, so the Cancel button's own onCancel call is not repeated here.
     */
    @Override
    public void onCancel(DialogInterface aDialog) {
        super.onCancel(aDialog);
        if (mClickListener != null) mClickListener.onCancel();
    }

    public interface ConfirmDialogFragmentClickListener {
        void onOK();

        void onCancel();
    }
}
