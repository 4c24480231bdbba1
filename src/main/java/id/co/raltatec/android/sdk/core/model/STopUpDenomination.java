package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A billing rate of a channel: its id goes to top-up initiation as rate_id; toString gives the name a list shows.
 */
public class STopUpDenomination {

	@SerializedName("id")
	private int mId;

	@SerializedName("name")
	private String mName;

	@SerializedName("amount")
	private int mAmount;

	@SerializedName("in_game_value")
	private int mInGameValue;

	public int getId() {
		return mId;
	}

	public int getAmount() {
		return mAmount;
	}

	public int getInGameValue() {
		return mInGameValue;
	}

	@Override
	public String toString() {
		return mName;
	}
}
