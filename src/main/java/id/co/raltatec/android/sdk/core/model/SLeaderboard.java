/*
 * Leaderboard entry parsed from JSON that holds only its "id".
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

public class SLeaderboard {

	@SerializedName("id")
	private String mLeaderboardId;

	public String getLeaderboardId() {
		return mLeaderboardId;
	}
}
