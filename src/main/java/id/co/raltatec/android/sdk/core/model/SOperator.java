package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A phone operator answering a cash-out lookup, with its nominals; toString gives the name a spinner shows.
 */
public class SOperator {

	@SerializedName("name")
	private String mName;

	@SerializedName("nominals")
	private List<SNominal> mNominals;

	public List<SNominal> getNominals() {
		return mNominals;
	}

	@Override
	public String toString() {
		return mName;
	}
}
