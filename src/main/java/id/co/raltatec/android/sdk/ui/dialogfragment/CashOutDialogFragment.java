/*
 * Shows the cash-out form as a dialog, with its view inflated from a layout and the dialing codes
 * taken from the arguments. The caller supplies the submit handler. Once the caller knows the
 * operators for the number, it passes them to refreshView, which shows the operator and nominal
 * spinners; typing in the number field drops them again. The getters read the current choices back
 * for the caller, and the fragment itself sends nothing.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SNominal;
import id.co.raltatec.android.sdk.core.model.SOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * Cash-out form: dialing code and phone number first; once the operators of that number are known
 * (refreshView), the operator and nominal choices appear. Editing the number forgets them again.
 */
public class CashOutDialogFragment extends BaseDialogFragment {
    /**
     * CashOutManager.isDialogAlreadyOpened compares the shown tag with this same literal by ==.
     */
    public static final String KTag = "CashOutDialogFragment";
    /**
     * Argument key under which newInstance stores the dialing codes.
     */
    private static final String KArgDialingCodes = "dialingCodes";

    private Spinner mDialingCode;
    private EditText mPhoneNumber;
    private Spinner mOperator;
    private Spinner mNominal;
    private Button mSubmitButton;
    /**
     * Kept so that a handler set before the view exists is attached in onCreateView; after that,
     * setClickHandler attaches it directly.
     */
    private View.OnClickListener mClickHandler;
    /**
     * Null or non-empty, never an empty list; null means unknown and hides the operator and
     * nominal spinners.
     */
    private List<SOperator> mOperators;

    /**
     * Does not use withArguments, so there is no message argument and cancelability stays at
     * DialogFragment's default.
     */
    public static CashOutDialogFragment newInstance(Activity aActivity, ArrayList<String> aDialingCodes) {
        CashOutDialogFragment fragment = new CashOutDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(KArgDialingCodes, aDialingCodes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getDialogTag() {
        return KTag;
    }

    public void setClickHandler(View.OnClickListener aClickHandler) {
        mClickHandler = aClickHandler;
        if (mSubmitButton != null) mSubmitButton.setOnClickListener(aClickHandler);
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        View view = aInflater.inflate(ViewUtil.getLayoutId(getActivity(), "mg_dialog_cash_out"), aContainer, false);
        mDialingCode = (Spinner) view.findViewById(ViewUtil.getId("mgCashOutDialingCode"));
        mPhoneNumber = (EditText) view.findViewById(ViewUtil.getId("mgCashOutPhoneNumber"));
        mOperator = (Spinner) view.findViewById(ViewUtil.getId("mgCashOutOperator"));
        mNominal = (Spinner) view.findViewById(ViewUtil.getId("mgCashOutNominal"));
        mSubmitButton = (Button) view.findViewById(ViewUtil.getId("mgCashOutSubmit"));
        mDialingCode.setAdapter(adapter(getArguments().getStringArrayList(KArgDialingCodes)));
        mSubmitButton.setOnClickListener(mClickHandler);
        mOperator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> aParent, View aView, int aPosition, long aId) {
                // Choosing an operator reloads the nominal spinner with that operator's nominals,
                // at the same position in mOperators.
                mNominal.setAdapter(adapter(mOperators.get(aPosition).getNominals()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> aParent) {
            }
        });
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit after the operators are known calls refreshView(null), which hides the
                // choices until new operators arrive.
                if (mOperators != null) refreshView(null);
            }
        });
        // Applies operators that refreshView stored before the view existed.
        showOperators();
        return view;
    }

    /**
     * A null list becomes an empty one, which leaves the spinner without items.
     */
    private <T> ArrayAdapter<T> adapter(List<T> aItems) {
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(getActivity(), android.R.layout.simple_spinner_item,
                aItems == null ? new ArrayList<T>() : aItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    public void refreshView(List<SOperator> aOperators) {
        // Example: refreshView with an empty list stores null, the same as refreshView(null).
        mOperators = aOperators == null || aOperators.isEmpty() ? null : aOperators;
        // Before onCreateView the spinners are null, so the list is only stored.
        if (mOperator != null) showOperators();
    }

    private void showOperators() {
        int visibility = mOperators == null ? View.GONE : View.VISIBLE;
        mOperator.setAdapter(adapter(mOperators));
        // The nominals start with the first operator's, to match the operator spinner's initial
        // selection.
        mNominal.setAdapter(adapter(mOperators == null ? null : mOperators.get(0).getNominals()));
        mOperator.setVisibility(visibility);
        mNominal.setVisibility(visibility);
    }

    public Button getSubmitButton() {
        return mSubmitButton;
    }

    public String getDialingCode() {
        return (String) mDialingCode.getSelectedItem();
    }

    public String getPhoneNumber() {
        return mPhoneNumber.getText().toString().trim();
    }

    /**
     * Null until the operators of the number are known.
     */
    public SOperator getOperator() {
        return mOperators == null ? null : (SOperator) mOperator.getSelectedItem();
    }

    public SNominal getNominal() {
        // Null when the nominal spinner has no items.
        return (SNominal) mNominal.getSelectedItem();
    }
}
