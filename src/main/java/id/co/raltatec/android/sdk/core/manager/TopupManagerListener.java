/*
 * Callbacks for a top-up flow: one failure callback carrying an error and a message, plus one
 * success callback each for payment channels, billing rates and an executed top-up.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.model.SSupportedChannel;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;

import java.util.List;

public interface TopupManagerListener {

    void onFailed(TError aError, String aMessage);

    void onGetSupportedPaymentChannelSuccess(List<SSupportedChannel> aChannels);

    void onGetBillingRatesSuccess(List<STopUpDenomination> aRates);

    void onExecuteTopupSuccess(STopUpDenomination aDenomination);
}
