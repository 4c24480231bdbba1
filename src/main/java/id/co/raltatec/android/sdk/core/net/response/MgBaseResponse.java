package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

/**
 * Fields every backend reply carries: "error" is a TError number (0 is success), "error_code" an
 * additional code that some callers tell apart (e.g. -101, -102).
 */
public class MgBaseResponse {

	@SerializedName("error")
	private int mError;

	@SerializedName("message")
	private String mMessage;

	@SerializedName("error_code")
	private int mErrorCode;

	public int getError() {
		return mError;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
