/*
 * Wrapper parsed from an "achievements" JSON array. The list is null when the key is absent.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SAchievementList {

	@SerializedName("achievements")
	private List<SAchievement> mAchievements;

	public List<SAchievement> getAchievements() {
		return mAchievements;
	}
}
