/*
 * Runs a top-up after checking that a token, a last server and the wallet bit of the
 * payment-channels extra are present, then asks TopupManager for the supported channels. The
 * manager's callbacks drive the screen: the channels are listed, a tap on one fetches its rates,
 * and a tap on a rate executes the top-up. Success opens the payment page and sets the top-up
 * details as the result. mChannels, mRates and mStarted record how far the flow has got, and they
 * steer taps, failures and the back key.
 */
package id.co.raltatec.android.sdk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.manager.TopupManager;
import id.co.raltatec.android.sdk.core.manager.TopupManagerListener;
import id.co.raltatec.android.sdk.core.model.SSupportedChannel;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;
import id.co.raltatec.android.sdk.core.net.response.TopupInitResponse;

import java.util.List;

/**
 * Top-up for request 13: channel, then denomination, then the payment page. Leaving the page
 * after initiation returns RESULT_OK; anything before that RESULT_CANCELED.
 */
public class RaltatecTopupActivity extends Activity implements TopupManagerListener, AdapterView.OnItemClickListener {
    private static final String KTag = "MGSDK.TopupActivity";

    private TopupManager mManager;
    private List<SSupportedChannel> mChannels;
    private List<STopUpDenomination> mRates;
    private SSupportedChannel mChannel;
    private boolean mStarted;

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(this);
        String token = prefs.loadMgToken();
        if (token == null || token.isEmpty()) {
            RaltatecWelcomeActivity.fail(this, getString(SdkUtils.msgInvalidToken));
        } else if (prefs.loadLastServer() == null) {
            RaltatecWelcomeActivity.fail(this, getString(SdkUtils.msgServerNotSelected));
        } else if ((intent.getIntExtra(Constants.KMgPaymentChannels, 0) & Constants.KEnableTopupMGWallet) == 0) {
            RaltatecWelcomeActivity.fail(this, getString(SdkUtils.msgNoTopupOptions));
        } else {
            mManager = new TopupManager(this, this, intent.getStringExtra(Constants.KMgTopupSku), intent.getStringExtra(Constants.KMgTopupOtherParam));
            mManager.doGetSupportedChannels(intent.getIntExtra(Constants.KMgCharLevel, 0), intent.getStringExtra(Constants.KMgTopUpDescription));
        }
    }

    @Override
    public void onFailed(TError aError, String aMessage) {
        NLog.d(KTag, "onFailed(aError=" + aError + ", aMessage=" + aMessage + ")");
        // A null mChannels means the channel list never arrived, so the failure closes the screen.
        // Later failures only show a dialog and leave the current list up for another pick.
        if (mChannels == null) {
            RaltatecWelcomeActivity.fail(this, aMessage);
        } else {
            SdkUtils.showStatusDialog(this, aMessage, false);
        }
    }

    @Override
    public void onGetSupportedPaymentChannelSuccess(List<SSupportedChannel> aChannels) {
        mChannels = aChannels;
        // Clearing mRates puts onItemClick back into channel mode; onBackPressed reuses this
        // method to return from the denomination list.
        mRates = null;
        RaltatecWelcomeActivity.showList(this, aChannels, this);
    }

    @Override
    public void onGetBillingRatesSuccess(List<STopUpDenomination> aRates) {
        mRates = aRates;
        RaltatecWelcomeActivity.showList(this, aRates, this);
    }

    @Override
    public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
        // mRates tells which list is on screen, and aPosition indexes that list. A channel tap
        // remembers mChannel, which the later denomination tap sends along with the rate.
        if (mRates == null) {
            mChannel = mChannels.get(aPosition);
            mManager.doGetBillingRates(mChannel);
        } else {
            mManager.doExecuteTopup(mChannel, mRates.get(aPosition));
        }
    }

    @Override
    public void onExecuteTopupSuccess(STopUpDenomination aDenomination) {
        TopupInitResponse init = mManager.getTopupInit();
        NLog.d(KTag, "Top-up started, txn_id=" + init.getTxnId());
        Intent data = new Intent();
        data.putExtra(Constants.KMgTopupSku, getIntent().getStringExtra(Constants.KMgTopupSku));
        data.putExtra(Constants.KMgTopupOtherParam, getIntent().getStringExtra(Constants.KMgTopupOtherParam));
        data.putExtra(Constants.KMgTopupPointAmount, aDenomination.getAmount());
        data.putExtra(Constants.KMgTopupInGameValue, aDenomination.getInGameValue());
        data.putExtra(Constants.KMgTransactionId, init.getTxnId());
        setResult(RESULT_OK, data);
        // Once the payment page is open, the back key no longer returns to the channel list and
        // closes the screen with RESULT_OK.
        mStarted = true;
        RaltatecWelcomeActivity.openWebPage(this, init.getUrl(), init.getFormUrlEncodedPostData());
    }

    @Override
    public void onBackPressed() {
        // Example: on the denomination list before any top-up started, back shows the channel list
        // again; on the channel list, or after the page opened, back closes the screen.
        if (!mStarted && mRates != null) {
            onGetSupportedPaymentChannelSuccess(mChannels);
        } else {
            super.onBackPressed();
        }
    }
}
