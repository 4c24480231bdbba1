/*
 * Reply of the client update check: "info" holds the offered update, next to MgBaseResponse's
 * error fields.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SUpdateInformation;

public class ClientUpdateCheckResponse extends MgBaseResponse {

	@SerializedName("info")
	private SUpdateInformation mInfo;

	public SUpdateInformation getInfo() {
		return mInfo;
	}
}
