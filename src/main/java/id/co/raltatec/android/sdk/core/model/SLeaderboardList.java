/*
 * Wrapper parsed from a "leaderboards" JSON array. The list is null when the key is absent.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SLeaderboardList {

	@SerializedName("leaderboards")
	private List<SLeaderboard> mLeaderboards;

	public List<SLeaderboard> getLeaderboards() {
		return mLeaderboards;
	}
}
