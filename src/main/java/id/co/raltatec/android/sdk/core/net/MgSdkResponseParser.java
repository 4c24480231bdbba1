/*
 * Turns a raw byte response into an instance of a given class using Gson, returning null instead
 * of throwing when the bytes are null, empty or not valid JSON.
 */
package id.co.raltatec.android.sdk.core.net;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import id.co.raltatec.android.common.NLog;

public final class MgSdkResponseParser {
	private static final String KTag = "MGSDK.MgSdkResponseParser";

	private MgSdkResponseParser() {
	}

	public static <T> T ToResponse(byte[] aResponse, Class<T> aResponseClass) {
		NLog.d(KTag, "ToResponse: " + aResponseClass.getName());

		T response = null;

		if (aResponse == null) {
			NLog.e(KTag, "aResponse=null");
		} else if (aResponse.length == 0) {
			NLog.e(KTag, "aResponse.length==0");
		} else {
			NLog.d(KTag, "aResponse.length=" + aResponse.length);
			Gson gson = new Gson();

			try {
				// The bytes are decoded with the platform default charset; a syntax error is
				// logged and leaves response null.
				response = gson.fromJson(new String(aResponse), aResponseClass);
			} catch (JsonSyntaxException e) {
				NLog.e(KTag, e.getMessage());
			}
		}

		return response;
	}

}
