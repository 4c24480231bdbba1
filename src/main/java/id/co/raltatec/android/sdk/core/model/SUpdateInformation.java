/*
 * Holds a client update offered to the game: its download URL and whether it is required, read by
 * Gson from "url" and "required".
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A client update offered by /game/client/update.
 */
public class SUpdateInformation {

	@SerializedName("url")
	private String mUrl;

	@SerializedName("required")
	private boolean mRequired;

	public String getUrl() {
		return mUrl;
	}

	public boolean isRequired() {
		return mRequired;
	}
}
