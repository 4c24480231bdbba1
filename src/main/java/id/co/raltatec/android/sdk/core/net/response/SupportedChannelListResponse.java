/*
 * Reply listing payment channels under "channel_list", next to the inherited error fields; Gson
 * leaves the list null when the key is missing.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SSupportedChannel;

import java.util.List;

public class SupportedChannelListResponse extends MgBaseResponse {

	@SerializedName("channel_list")
	private List<SSupportedChannel> mChannelList;

	public List<SSupportedChannel> getChannelList() {
		return mChannelList;
	}
}
