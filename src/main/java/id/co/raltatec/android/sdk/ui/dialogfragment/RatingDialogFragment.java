/*
 * Shows the message above an inflated rating bar and reports either the chosen star value or a
 * cancel to one optional listener. The layout and the bar are looked up by resource name when the
 * dialog is built, and the bar is read only when OK is pressed.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import id.co.raltatec.android.sdk.common.ViewUtil;

/**
 * The message with a five-star bar; OK submits the stars chosen, Cancel or back tells onCancel.
 */
public class RatingDialogFragment extends BaseDialogFragment {
    /**
     * This listener is not kept in the arguments, so it is null after re-creation until it is set
     * again; each callback checks it.
     */
    private RatingDialogFragmentListener mRatingListener;

    public static RatingDialogFragment newInstance(Activity aActivity, String aMessage) {
        return withArguments(new RatingDialogFragment(), aMessage, true);
    }

    public void setRatingDialogFragmentListener(RatingDialogFragmentListener aListener) {
        mRatingListener = aListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle aSavedInstanceState) {
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(ViewUtil.getLayoutId(getActivity(), "mg_dialog_rating"), null);
        // Final so the OK handler can reach it. getRating runs at click time, so OK submits
        // whatever the bar shows then, for example 4.0 for four stars.
        final RatingBar ratingBar = (RatingBar) view.findViewById(ViewUtil.getId("mgRatingBar"));
        return new AlertDialog.Builder(getActivity())
                .setMessage(getMessage())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface aDialog, int aWhich) {
                        if (mRatingListener != null) mRatingListener.onSubmit(ratingBar.getRating());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface aDialog, int aWhich) {
                        if (mRatingListener != null) mRatingListener.onCancel();
                    }
                })
                .create();
    }

    /**
     * Covers back and touch-outside. The Cancel button dismisses rather than cancels, so it does
     * not pass through here a second time.
     */
    @Override
    public void onCancel(DialogInterface aDialog) {
        super.onCancel(aDialog);
        if (mRatingListener != null) mRatingListener.onCancel();
    }

    public interface RatingDialogFragmentListener {
        void onSubmit(float rating);

        void onCancel();
    }
}
