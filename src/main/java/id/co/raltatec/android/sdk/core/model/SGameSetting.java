package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * Per-product game settings shared by the maker's games on this device (kept by SharedSettingsManager).
 */
public class SGameSetting {

	@SerializedName("product_id")
	private long mProductId;

	@SerializedName("has_done_invites")
	private boolean mHasDoneInvites;

	public SGameSetting(long aProductId, boolean aHasDoneInvites) {
		mProductId = aProductId;
		mHasDoneInvites = aHasDoneInvites;
	}

	public long getProductId() {
		return mProductId;
	}

	public boolean hasDoneInvites() {
		return mHasDoneInvites;
	}
}
