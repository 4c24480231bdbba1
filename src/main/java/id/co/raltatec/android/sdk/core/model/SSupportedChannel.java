package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A payment channel offered for top-up; toString gives the name a list shows.
 */
public class SSupportedChannel {

	@SerializedName("id")
	private short mId;

	@SerializedName("name")
	private String mName;

	public short getId() {
		return mId;
	}

	@Override
	public String toString() {
		return mName;
	}
}
