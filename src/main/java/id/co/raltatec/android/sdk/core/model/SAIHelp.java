package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the nested "aihelp" object of the init reply. Fields map to JSON keys through
 * SerializedName, so changing the annotation strings breaks parsing but renaming fields does not.
 */
public class SAIHelp {

	@SerializedName("app_id")
	private String mAppId;

	@SerializedName("app_key")
	private String mAppKey;

	@SerializedName("domain")
	private String mDomain;

	/**
	 * Stays 0 when "status" is absent, because Gson leaves the int at its default.
	 */
	@SerializedName("status")
	private int mStatus;

	/**
	 * @return the appId
	 */
	public String getAppId() {
		return mAppId;
	}

	/**
	 * @param aAppId the appId to set
	 */
	public void setAppId(String aAppId) {
		this.mAppId = aAppId;
	}

	/**
	 * @return the appKey
	 */
	public String getAppKey() {
		return mAppKey;
	}

	/**
	 * @param aAppKey the appKey to set
	 */
	public void setAppKey(String aAppKey) {
		this.mAppKey = aAppKey;
	}

	/**
	 * @return the domain
	 */
	public String getDomain() {
		return mDomain;
	}

	/**
	 * @param aDomain the domain to set
	 */
	public void setDomain(String aDomain) {
		this.mDomain = aDomain;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return mStatus;
	}

	/**
	 * @param aStatus the status to set
	 */
	public void setStatus(int aStatus) {
		this.mStatus = aStatus;
	}
}
