/*
 * Runs a cash-out flow. It checks for a token and a selected server, sends temporary guests to
 * update their credentials first, and shows a dialog that collects a dialing code and phone
 * number. It then looks up operators for that number and posts the cash-out. One shared instance
 * keeps the activity, listener, dialing codes, operators and open dialog between calls, and each
 * public entry point overwrites mActivity and mListener before sending requests. Responses return
 * through OnComplete, which hides the loading dialog, validates, and dispatches by task index to
 * handlers that refresh the dialog or report to the listener.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SNominal;
import id.co.raltatec.android.sdk.core.model.SOperator;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.DialingCodeListResponse;
import id.co.raltatec.android.sdk.core.net.response.MgBaseResponse;
import id.co.raltatec.android.sdk.core.net.response.OperatorListResponse;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;
import id.co.raltatec.android.sdk.ui.dialogfragment.BaseDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.CashOutDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CashOutManager {
    /**
     * OnComplete dispatches on these indices, and each request callback tags its response with one
     * of them.
     */
    private static final int KHttpTaskIndexGetSupportedDialingCode = 0;
    private static final int KHttpTaskIndexGetCashOutOperator = 1;
    private static final int KHttpTaskIndexExecuteCashOut = 2;
    private static final int KHttpTaskIndexCheckCashOutRate = 3;

    private static final String KTag = "MGSDK.CashOutManager";

    /**
     * Created on the first getInstance call from the application context; the activity is supplied
     * later by each entry point.
     */
    private static CashOutManager mInstance;

    private CashOutListener mListener;
    private Activity mActivity;

    /**
     * Digits only, 6 to 12 of them, with no plus sign or spaces. For example, "81234567" passes
     * with 8 digits, while "+6281234" fails.
     */
    private static final String KPhoneRegex = "^[0-9]{6,12}$";

    /**
     * Operators returned for the last submitted number; passed to the open dialog so it can offer
     * a choice.
     */
    private List<SOperator> mOperatorList;
    private List<String> mDialingCodeList;
    private SharedPreferencesManager mPrefsManager;
    /**
     * Dialog currently shown. It is set after showing, cleared on dismiss, and used to refresh an
     * existing dialog instead of opening another.
     */
    private DialogFragment mOpenedDialog;

    public static CashOutManager getInstance(Context aContext){
        if(mInstance == null){
            mInstance = new CashOutManager(aContext.getApplicationContext());
        }
        return mInstance;
    }

    public CashOutManager(Context aContext){
        mPrefsManager = SharedPreferencesManager.getInstance(aContext);
    }

    public void doExecuteCashOut(Activity aActivity, CashOutListener aListener, String aTransactionId, String aSku, String aDialingCode, String aPhoneNumber){
        mActivity = aActivity;
        mListener = aListener;
        SGameServer server = mPrefsManager.loadLastServer();
        // With no saved server, -1 is sent as the server id and the request still goes out.
        long serverId = -1;
        if (server != null) {
            serverId = server.getServerId();
        } else {
            NLog.e(KTag, "server hasn't been set yet");
        }

        SdkUtils.showConnectingToPlatformDialog(aActivity, false);
        MgSdkOkHttp3RequestFactory.getInstance(mActivity).postExecuteCashOutRequestPckg(serverId, mPrefsManager.loadMgToken(), aDialingCode, aPhoneNumber, aTransactionId, aSku, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                OnComplete(KHttpTaskIndexExecuteCashOut, aStatusCode, aResponse);
            }
        });
    }

    public void openCashOutDialog(Activity aActivity, CashOutListener aListener){
        mActivity = aActivity;
        mListener = aListener;

        // checkAndResume shows its own status dialog when it returns false, so nothing more is
        // done here.
        if (checkAndResume()) {
            /**
             * Temporary guest accounts must update their credentials before cashing out.
             */
            if (mPrefsManager.loadIsTemporaryGuest()) {
                // Guests open the welcome screen in update-credentials mode; onActivityResult
                // reruns this method when that screen returns RESULT_OK.
                Intent intent = new Intent(mActivity, RaltatecWelcomeActivity.class);
                intent.putExtra(Constants.KMgUpdateCredentialsMode, true);
                intent.putExtra(Constants.KMgRequestCode, Constants.KMgOnCashOutVerifyGuestRequestCode);
                mActivity.startActivityForResult(intent, Constants.KMgOnCashOutVerifyGuestRequestCode);
            } else {

                // A fixed list of two dialing codes is rebuilt on each open;
                // handleGetSupportedDialingCode can replace it with the server's list.
                mDialingCodeList = new ArrayList<>();
                mDialingCodeList.add("+62");
                mDialingCodeList.add("+86");
                openCashOutDialog(aListener, null);
            }
        }
    }

    /**
     * If the cash-out dialog is already showing, it is refreshed with the operator list. Otherwise
     * a new one is built from the dialing codes, and on first open the operator list is null.
     */
    private void openCashOutDialog(final CashOutListener aListener, List<SOperator> aOperatorList){
        NLog.d(KTag, "openCashOutDialog() Called");
        SdkUtils.hideLoadingDialog(mActivity);

        if (isDialogAlreadyOpened(mOpenedDialog, "CashOutDialogFragment")) {
            NLog.d(KTag, "dialogAlreadyOpen. RefreshView");
            CashOutDialogFragment popupDialog = (CashOutDialogFragment) mOpenedDialog;
            popupDialog.refreshView(aOperatorList);
        } else {
            NLog.d(KTag,"dialog is not opened.");

            final CashOutDialogFragment popupDialog = CashOutDialogFragment.newInstance(mActivity, (ArrayList)mDialingCodeList);
            popupDialog.setClickHandler(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NLog.d(KTag, "onClick Called()");
                    // On the first submit without a chosen operator, operators are fetched for the
                    // number. Once an operator is chosen, a later submit executes the cash-out
                    // with the selected nominal's SKU.
                    if (v == popupDialog.getSubmitButton()) {
                        String dialingCode = popupDialog.getDialingCode();
                        String phoneNumber = popupDialog.getPhoneNumber();
                        SOperator operator = popupDialog.getOperator();

                        // A number failing the pattern, such as one with 5 digits, shows the
                        // phone-required message and sends nothing.
                        if(phoneNumber != null && !phoneNumber.isEmpty() && Pattern.matches(KPhoneRegex, phoneNumber)){
                            // check operator
                            if (operator == null) {
                                SdkUtils.showConnectingToPlatformDialog(mActivity, false);
                                MgSdkOkHttp3RequestFactory factory = MgSdkOkHttp3RequestFactory.getInstance(mActivity);
                                NLog.d(KTag, "sending request to postCashOutOperatorPckg");
                                factory.postCashOutOperatorPckg(mPrefsManager.loadMgToken(), dialingCode, phoneNumber, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                                    @Override
                                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                                        OnComplete(KHttpTaskIndexGetCashOutOperator, aStatusCode, aResponse);
                                    }
                                });
                            } else {
                                SNominal nominal = popupDialog.getNominal();
                                // doExecuteCashOut reloads the server and token itself, so only
                                // the dialog inputs are passed.
                                doExecuteCashOut(mActivity, mListener, "TestCashoutTransaction", nominal.getSku(), dialingCode, phoneNumber);
                            }
                        } else{
                            SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgPhoneNumberRequired), false);
                        }
                    }
                }
            });
            popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener() {
                @Override
                public void onDismiss() {
                    NLog.d(KTag, "popupDialog.MGDialogFragmentListener.onDismiss() Called");
                    // Clearing the field lets the next open build a fresh dialog instead of
                    // refreshing a dismissed one.
                    mOpenedDialog = null;
                }
            });

            popupDialog.showDialog(mActivity.getFragmentManager());
            mOpenedDialog = popupDialog;
        }
    }

    /**
     * Checked before opening, so operator results refresh the existing dialog instead of stacking
     * a second one.
     */
    protected boolean isDialogAlreadyOpened(DialogFragment aOpenedDialog, String aTag) {
        if (aOpenedDialog != null && aOpenedDialog.getTag() == aTag)
            return true;
        else
            return false;
    }

    /**
     * Returns true only when a non-empty token and a saved server both exist; each failing case
     * shows its own status dialog.
     */
    private boolean checkAndResume()
    {
        boolean resume = false;

        String token = mPrefsManager.loadMgToken();
        if (token == null || token.length() == 0) {
            /**
             * Token is null or empty ... give some error dialogs to user ...
             */
            NLog.d(KTag, "Authentication token is null, disallow topup.");
            SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgInvalidToken), false);
        } else {
            /**
             * Token is OK ...
             */
            SGameServer server = mPrefsManager.loadLastServer();

            if (server == null) {
                /**
                 * User hasn't selected a server yet.
                 */
                SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgServerNotSelected), false);
            } else {
                resume = true;
            }

        }
        return resume;
    }

    public void OnComplete(int aRequestCode, int aStatusCode, byte[] aResponse){
        NLog.d(KTag, "OnComplete, requestCode: " + aRequestCode);
        // The loading dialog is hidden for every response, failures included. A failed validation
        // shows its message and returns, so the listener hears nothing on network errors.
        SdkUtils.hideLoadingDialog(mActivity);
        String errorMessage = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
        if (errorMessage != null) {
            SdkUtils.showStatusDialog(mActivity, errorMessage, false);
            return;
        }

        switch (aRequestCode) {
            case KHttpTaskIndexGetSupportedDialingCode:
                handleGetSupportedDialingCode(aResponse);
                break;
            case KHttpTaskIndexGetCashOutOperator:
                handleGetCashOutOperator(aResponse);
                break;
            case KHttpTaskIndexExecuteCashOut:
                handleExecuteCashout(aResponse);
                break;
        }
    }

    /**
     * A null list shows the no-options message, and an unparsable body shows the
     * connection-failure message; only a list reopens or refreshes the dialog.
     */
    private void handleGetSupportedDialingCode(byte[] aResponse){
        NLog.d(KTag, "handleGetSupportedDialingCode");
        DialingCodeListResponse resp = MgSdkResponseParser.ToResponse(aResponse, DialingCodeListResponse.class);
        if (resp != null) {
            if (resp.getDialingCodeList() != null) {
                mDialingCodeList = resp.getDialingCodeList();
                openCashOutDialog(mListener, null);
            } else {
                SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgNoTopupOptions), false);
            }
        } else {
            SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain), false);
        }
    }

    /**
     * Stores the operators and refreshes the open dialog so the user can pick one and submit
     * again.
     */
    private void handleGetCashOutOperator(byte[] aResponse){
        NLog.d(KTag, "handleGetCashOutOperator");
        OperatorListResponse resp = MgSdkResponseParser.ToResponse(aResponse, OperatorListResponse.class);
        if(resp != null){
            if(resp.getOperatorList() != null){
                mOperatorList = resp.getOperatorList();
                openCashOutDialog(mListener, mOperatorList);
            } else {
                SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgNoTopupOptions), false);
            }
        } else {
            SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain), false);
        }
    }

    /**
     * A nonzero server error shows the server message and reports KErrGeneral, and success shows a
     * thank-you and reports KErrNone. An unparsable body shows only a status dialog and the
     * listener is not called.
     */
    private void handleExecuteCashout(byte[] aResponse){
        NLog.d(KTag, "handleExecuteCashout");
        MgBaseResponse resp = MgSdkResponseParser.ToResponse(aResponse, MgBaseResponse.class);
        if(resp != null){
            if(resp.getError() != TError.KErrNone.Number()){
                SdkUtils.showStatusDialog(mActivity, resp.getMessage(), false);
                mListener.onCashOutFinished(TError.KErrGeneral, "");
                return;
            } else {
                NLog.d(KTag, "errorCode: " + resp.getError() );

                SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgTopupThankyou), false);
                mListener.onCashOutFinished(TError.KErrNone, "");
            }
        } else {
            SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain), false);
        }
    }

    /**
     * Handles the guest credential update. RESULT_OK restarts the flow with the stored activity
     * and listener, and any other result reports KErrCancel.
     */
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        if (aRequestCode == Constants.KMgOnCashOutVerifyGuestRequestCode) {
            if (aResultCode == Activity.RESULT_OK) {
                openCashOutDialog(mActivity, mListener);
            } else {
                mListener.onCashOutFinished(TError.KErrCancel, "");
            }
        }
    }

    /**
     * onCashOutFinished receives KErrNone, KErrGeneral or KErrCancel from this class.
     */
    public interface CashOutListener{
        void onCashOutOperatorSubmit(String aDialingCode, String aPhoneNumber, String aTransactionId, String aSku, long aServerId, String aMgToken);
        void onCashOutFinished(TError aError, String aMessage);
    }
}
