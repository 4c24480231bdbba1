/*
 * Holds one install record parsed by Gson from the "install" object, with an id and an integer
 * validity flag; the constructor sets both fields, and setters let callers replace them.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

public class SInstall {
	
	@SerializedName("install_id")
	private String mInstallId;
	
	@SerializedName("is_valid")
	private int mIsValid;
	
	public SInstall(String aInstallId, int aIsValid) {
		mInstallId = aInstallId;
		mIsValid   = aIsValid;
	}
	
	public String getInstallId() {
		return mInstallId;
	}
	
	public void setInstallId(String aInstallId) {
		mInstallId = aInstallId;
	}
	
	/**
	 * Returns the raw integer from "is_valid" rather than a boolean, so callers must compare it to
	 * a value themselves.
	 */
	public int isValid() {
		return mIsValid;
	}
	
	public void setIsValid(int aIsValid) {
		mIsValid = aIsValid;
	}
}
