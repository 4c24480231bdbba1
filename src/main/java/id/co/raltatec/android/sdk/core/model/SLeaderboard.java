package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

public class SLeaderboard {

	@SerializedName("id")
	private String mLeaderboardId;

	public SLeaderboard(String aLeaderboardId) {
		mLeaderboardId = aLeaderboardId;
	}

	public String getLeaderboardId() {
		return mLeaderboardId;
	}
}
