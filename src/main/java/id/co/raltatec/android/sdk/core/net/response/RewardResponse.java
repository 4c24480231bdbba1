package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of /game/reward, /game/checkReward and /game/checkReward/success: the reward of the given
 * type, whether it can still be claimed, and its id (sent back by notifyRewardSuccess).
 */
public class RewardResponse extends MgBaseResponse {

	@SerializedName("reward_id")
	private String mRewardId;

	@SerializedName("available")
	private boolean mAvailable;

	public String getRewardId() {
		return mRewardId;
	}

	public boolean isAvailable() {
		return mAvailable;
	}
}
