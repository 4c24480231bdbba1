/*
 * One TopupManager serves a single top-up flow for one activity, one listener, one SKU and one
 * extra parameter. The usual order is doGetSupportedChannels, then doGetBillingRates for a chosen
 * channel, then doExecuteTopup with a chosen denomination. Each request gets a listener from
 * listener(index), which shows the connecting dialog and, on reply, hides it and hands the result
 * to OnComplete. OnComplete uses the index to pick the response class and the success callback.
 * doExecuteTopup remembers the denomination so the success callback can return it, and keeps the
 * initiation reply for getTopupInit.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SSupportedChannel;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.BillingRatesResponse;
import id.co.raltatec.android.sdk.core.net.response.MgBaseResponse;
import id.co.raltatec.android.sdk.core.net.response.SupportedChannelListResponse;
import id.co.raltatec.android.sdk.core.net.response.TopupInitResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the top-up steps (channels, rates, initiation) for the saved token and server, and reports
 * each step to its TopupManagerListener.
 */
public class TopupManager {
    private static final String KTag = "MGSDK.TopupManager";

    /**
     * These indexes tie each request to its response class and success callback in OnComplete. Any
     * value other than the channel and rate indexes is treated as initiation.
     */
    private static final int KHttpTaskIndexChannels = 0;
    private static final int KHttpTaskIndexRates = 1;
    private static final int KHttpTaskIndexInit = 2;

    private Activity mActivity;
    private TopupManagerListener mListener;
    private SharedPreferencesManager mPrefsManager;
    private String mSku;
    private String mOtherParam;
    /**
     * Set by doExecuteTopup before its request and handed back in onExecuteTopupSuccess.
     */
    private STopUpDenomination mDenomination;
    /**
     * Stays null until an initiation succeeds. A failed later initiation keeps the earlier reply.
     */
    private TopupInitResponse mTopupInit;

    public TopupManager(Activity aActivity, TopupManagerListener aListener, String aSku, String aOtherParam) {
        mActivity = aActivity;
        mListener = aListener;
        mSku = aSku;
        mOtherParam = aOtherParam;
        mPrefsManager = SharedPreferencesManager.getInstance(aActivity);
    }

    /**
     * aLevel (when above 0) and aDescription (when set) go to the backend as channel criteria.
     */
    public void doGetSupportedChannels(int aLevel, String aDescription) {
        // Criteria are only added when set. For example, level 0 with a null description sends an
        // empty map, while level 5 sends "level" as "5".
        Map<String, String> criteria = new HashMap<String, String>();
        if (aLevel > 0) {
            criteria.put("level", String.valueOf(aLevel));
        }
        if (aDescription != null) {
            criteria.put("description", aDescription);
        }
        // Platform and market come from the manifest. Server id and token are read from
        // preferences at the moment of the call.
        factory().postSupportedChannelsPckg(ManifestData.getPlatform(mActivity), mPrefsManager.loadLastServerId(),
                mPrefsManager.loadMgToken(), mSku, mOtherParam, ManifestData.getMarket(mActivity), criteria, listener(KHttpTaskIndexChannels));
    }

    public void doGetBillingRates(SSupportedChannel aChannel) {
        // The rates request sends the channel id and token but no server id.
        factory().getBillingRates(aChannel.getId(), mPrefsManager.loadMgToken(), mSku, mOtherParam, listener(KHttpTaskIndexRates));
    }

    public void doExecuteTopup(SSupportedChannel aChannel, STopUpDenomination aDenomination) {
        mDenomination = aDenomination;
        factory().postTopupInitiationRequestPckg(mPrefsManager.loadLastServerId(), aChannel.getId(), mPrefsManager.loadMgToken(),
                aDenomination.getId(), mSku, mOtherParam, listener(KHttpTaskIndexInit));
    }

    /**
     * The initiation reply of the last successful doExecuteTopup: transaction id and payment page.
     */
    public TopupInitResponse getTopupInit() {
        return mTopupInit;
    }

    private MgSdkOkHttp3RequestFactory factory() {
        return MgSdkOkHttp3RequestFactory.getInstance(mActivity);
    }

    /**
     * The dialog is shown here, and since listener() is evaluated as an argument, it appears
     * before the request is posted. The dialog is hidden before OnComplete, so every callback runs
     * with it gone.
     */
    private MgSdkOkHttp3RequestFactory.MOkHttpListener listener(final int aIndex) {
        SdkUtils.showConnectingToPlatformDialog(mActivity, false);
        return new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                SdkUtils.hideLoadingDialog(mActivity);
                OnComplete(aIndex, aStatusCode, aResponse);
            }
        };
    }

    /**
     * A rejected or unparsable reply leaves r null and gives KErrBadDescriptor, and a backend
     * error gives KErrGeneral. The message is the validation text first, then the backend message,
     * then the generic retry text.
     */
    private void OnComplete(int aIndex, int aStatusCode, byte[] aResponse) {
        NLog.d(KTag, "OnComplete, index: " + aIndex);
        String error = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
        Class<? extends MgBaseResponse> type = aIndex == KHttpTaskIndexChannels ? SupportedChannelListResponse.class
                : aIndex == KHttpTaskIndexRates ? BillingRatesResponse.class : TopupInitResponse.class;
        MgBaseResponse r = error != null ? null : MgSdkResponseParser.ToResponse(aResponse, type);
        if (r == null || r.getError() != TError.KErrNone.Number()) {
            if (error == null) {
                error = r != null && r.getMessage() != null ? r.getMessage() : mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain);
            }
            mListener.onFailed(r == null ? TError.KErrBadDescriptor : TError.KErrGeneral, error);
            return;
        }
        // Only the channel and rate replies carry a list; initiation is checked separately below.
        List<?> list = aIndex == KHttpTaskIndexChannels ? ((SupportedChannelListResponse) r).getChannelList()
                : aIndex == KHttpTaskIndexRates ? ((BillingRatesResponse) r).getRates() : null;
        if (aIndex == KHttpTaskIndexInit) {
            // An initiation counts as successful only when it has a payment URL. Without one it
            // fails with KErrCorrupt, even though the backend reported no error.
            if (((TopupInitResponse) r).getUrl() == null) {
                mListener.onFailed(TError.KErrCorrupt, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
            } else {
                mTopupInit = (TopupInitResponse) r;
                mListener.onExecuteTopupSuccess(mDenomination);
            }
        } else if (list == null || list.isEmpty()) {
            // A missing or empty channel or rate list is reported as KErrNotFound with the
            // no-options text, never as an empty success.
            mListener.onFailed(TError.KErrNotFound, mActivity.getString(SdkUtils.msgNoTopupOptions));
        } else if (aIndex == KHttpTaskIndexChannels) {
            mListener.onGetSupportedPaymentChannelSuccess(((SupportedChannelListResponse) r).getChannelList());
        } else {
            mListener.onGetBillingRatesSuccess(((BillingRatesResponse) r).getRates());
        }
    }
}
