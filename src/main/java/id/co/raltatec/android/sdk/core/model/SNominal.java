package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A cash-out nominal of an operator; toString gives the name a spinner shows.
 */
public class SNominal {

	@SerializedName("sku")
	private String mSku;

	@SerializedName("name")
	private String mName;

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return mName;
	}
}
