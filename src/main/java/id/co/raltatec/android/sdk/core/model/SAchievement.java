package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A Play Games achievement and the value (level or VIP step) that unlocks it.
 */
public class SAchievement {

	@SerializedName("id")
	private String mAchievementId;

	@SerializedName("value")
	private int mValue;

	public String getAchievementId() {
		return mAchievementId;
	}

	public int getValue() {
		return mValue;
	}
}
