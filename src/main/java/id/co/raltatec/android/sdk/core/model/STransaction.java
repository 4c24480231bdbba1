package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A pending store purchase, kept by SharedPreferencesManager until the platform has it.
 */
public class STransaction {

	@SerializedName("txn_id")
	private String mTxnId;

	@SerializedName("sku")
	private String mSku;

	@SerializedName("google_order_id")
	private String mGoogleOrderId;

	public String getTxnId() {
		return mTxnId;
	}

	public String getSku() {
		return mSku;
	}

	public String getGoogleOrderId() {
		return mGoogleOrderId;
	}
}
