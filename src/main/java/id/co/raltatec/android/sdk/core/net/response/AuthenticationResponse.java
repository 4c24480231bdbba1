/*
 * Reply carrying the signed-in member under "member", next to the error and message fields of
 * MgBaseResponse.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SMember;

public class AuthenticationResponse extends MgBaseResponse {

	@SerializedName("member")
	private SMember mMember;

	public SMember getMember() {
		return mMember;
	}
}
