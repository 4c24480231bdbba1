/*
 * Reply listing game servers under "server_list"; RaltatecWelcomeActivity.loadServerList reads it
 * and treats a null or empty list as no server.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SGameServer;

import java.util.List;

public class ServerListResponse extends MgBaseResponse {

	@SerializedName("server_list")
	private List<SGameServer> mServerList;

	public List<SGameServer> getServerList() {
		return mServerList;
	}
}
