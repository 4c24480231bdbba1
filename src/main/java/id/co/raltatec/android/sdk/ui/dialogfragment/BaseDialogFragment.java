package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Base of the SDK dialogs: the message travels in the arguments, the dialog is shown under its
 * tag, and the optional listener hears when it goes away.
 */
public class BaseDialogFragment extends DialogFragment {
    protected static final String KArgMessage = "message";

    private MGDialogFragmentListener mListener;

    protected static <T extends BaseDialogFragment> T withArguments(T aFragment, String aMessage, boolean aCancelable) {
        Bundle args = new Bundle();
        args.putString(KArgMessage, aMessage);
        aFragment.setArguments(args);
        aFragment.setCancelable(aCancelable);
        return aFragment;
    }

    protected String getMessage() {
        return getArguments() == null ? null : getArguments().getString(KArgMessage);
    }

    protected String getDialogTag() {
        return getClass().getSimpleName();
    }

    public void setListener(MGDialogFragmentListener aListener) {
        mListener = aListener;
    }

    /**
     * State loss is allowed: a status message may arrive while the activity is stopping.
     */
    public void showDialog(FragmentManager aManager) {
        aManager.beginTransaction().add(this, getDialogTag()).commitAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface aDialog) {
        super.onDismiss(aDialog);
        if (mListener != null) mListener.onDismiss();
    }

    public interface MGDialogFragmentListener {
        void onDismiss();
    }
}
