/*
 * Reply listing top-up denominations under "rates"; Gson leaves the list null when the key is
 * absent, next to the inherited error fields.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.STopUpDenomination;

import java.util.List;

public class BillingRatesResponse extends MgBaseResponse {

	@SerializedName("rates")
	private List<STopUpDenomination> mRates;

	public List<STopUpDenomination> getRates() {
		return mRates;
	}
}
