/*
 * Asks the server whether a client update exists and, when one is offered, uses a confirm dialog
 * to ask the user whether to open the update link. checkForUpdateL posts the request through the
 * shared request factory, and the completion is routed into OnComplete. OnComplete validates the
 * raw response, parses it into a ClientUpdateCheckResponse and maps the server's error number onto
 * a TError for the listener. The context must be an Activity, since it is used to show the dialog
 * and to launch the link.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SUpdateInformation;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.ClientUpdateCheckResponse;
import id.co.raltatec.android.sdk.ui.dialogfragment.ConfirmDialogFragment;

import java.nio.channels.NotYetBoundException;

public class UpdateManager {

    private static final String KTag = "MGSDK.UpdateManager";

    /**
     * Must be an Activity whenever an update is found, because OnComplete casts it to show the
     * dialog.
     */
    private Context mContext;
    private UpdateManagerListener mUpdateListener;

    public UpdateManager(Context aContext, UpdateManagerListener aListener) {
        mContext = aContext;
        mUpdateListener = aListener;
    }


    /**
     * Check for available update
     */
    public void checkForUpdateL() {
        NLog.d(KTag, "checkForUpdateL - start");
        // A missing listener is caught here, before any request is sent, because every outcome in
        // OnComplete goes to it.
        if (mUpdateListener == null) {
            NLog.d(KTag, "checkForUpdateL - mUpdateListener is null");
            throw new NotYetBoundException();
        }

        // send the request
        NLog.d(KTag, "checkForUpdateL - sending request");
        MgSdkOkHttp3RequestFactory.getInstance(mContext).postClientUpdateCheckRequestPckg(new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                OnComplete(aStatusCode, aResponse);
            }
        });

    }

    //callback when http request has completed
    public void OnComplete(int aStatusCode, byte[] aResponse) {
        // Each path reports to the listener once. The exception is the update-found path, which
        // reports only when the user taps OK or cancel.
        NLog.d(KTag, "OnComplete - start");

        String errorValidate = SdkUtils.validateResponse(mContext, aStatusCode, aResponse);
        // A non-null string from validateResponse means the status or the body cannot be used. It
        // is reported as KErrBadDescriptor, the same code as a body that fails to parse.
        if (errorValidate != null) {
            mUpdateListener.onUpdateInformationReceived(TError.KErrBadDescriptor, null);
            return;
        }

        // parse the message
        NLog.d(KTag, "Parsing the message");
        ClientUpdateCheckResponse cucResponse = MgSdkResponseParser.ToResponse(aResponse, ClientUpdateCheckResponse.class);
        if (cucResponse == null) {
            mUpdateListener.onUpdateInformationReceived(TError.KErrBadDescriptor, null);
            return;
        }

        // get the error
        NLog.d(KTag, "Getting the error");
        int err = cucResponse.getError();
        // Only KErrNone carries update information. KErrNotFound, KErrUnknown and
        // KErrAlreadyExists are passed through as they are, and any other number becomes
        // KErrGeneral.
        if (err == TError.KErrNone.Number()) {
            NLog.d(KTag, "OnComplete - error: " + cucResponse.getError());
            NLog.d(KTag, "OnComplete - message: " + cucResponse.getMessage());

            final SUpdateInformation info = cucResponse.getInfo();
            if (info == null) {
                mUpdateListener.onUpdateInformationReceived(TError.KErrCorrupt, null);
                return;
            }

            String msg;
            // isRequired only changes the dialog text; both cases show the same OK and cancel
            // choices.
            if (info.isRequired()) {
                msg = mContext.getString(SdkUtils.msgUpdateRequired);
            } else {
                msg = mContext.getString(SdkUtils.msgUpdateAvailable);
            }

            ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(mContext, msg);
            confirmDialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
                @Override
                public void onOK() {
                    // OK opens the update URL through an ACTION_VIEW intent and then reports
                    // KErrNone with the information.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(info.getUrl()));
                    mContext.startActivity(i);
                    mUpdateListener.onUpdateInformationReceived(TError.KErrNone, info);
                }

                @Override
                public void onCancel() {
                    // Cancel still passes info along, so the caller can check whether the update
                    // was required.
                    mUpdateListener.onUpdateInformationReceived(TError.KErrCancel, info);
                }
            });
            confirmDialog.showDialog(((Activity) mContext).getFragmentManager());

        } else if (err == TError.KErrNotFound.Number()) {
            mUpdateListener.onUpdateInformationReceived(TError.KErrNotFound, null);
        } else if (err == TError.KErrUnknown.Number()) {
            mUpdateListener.onUpdateInformationReceived(TError.KErrUnknown, null);
        } else if (err == TError.KErrAlreadyExists.Number()) {
            mUpdateListener.onUpdateInformationReceived(TError.KErrAlreadyExists, null);
        } else {
            mUpdateListener.onUpdateInformationReceived(TError.KErrGeneral, null);
        }
    }

}
