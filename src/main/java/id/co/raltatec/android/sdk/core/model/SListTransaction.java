/*
 * Wrapper for a "transactions" list, filled by JSON parsing or by the constructor. The constructor
 * keeps the list it is given rather than a copy.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SListTransaction {

	@SerializedName("transactions")
	private List<STransaction> mTransactions;

	public SListTransaction(List<STransaction> aTransactions) {
		mTransactions = aTransactions;
	}

	public List<STransaction> getTransactions() {
		return mTransactions;
	}
}
