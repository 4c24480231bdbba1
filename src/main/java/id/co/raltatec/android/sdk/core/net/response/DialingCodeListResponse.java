/*
 * Reply listing dialing codes as plain strings under "dialing_code_list", next to the error fields
 * of MgBaseResponse.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DialingCodeListResponse extends MgBaseResponse {

	@SerializedName("dialing_code_list")
	private List<String> mDialingCodeList;

	public List<String> getDialingCodeList() {
		return mDialingCodeList;
	}
}
