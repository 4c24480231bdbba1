/*
 * Gson writes every field to the shared settings JSON by reflection, under the keys in its
 * annotations, even though only the username has a getter. SharedSettingsManager uses that
 * username to replace an earlier account with the same name.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * An account shared by the maker's games on this device (kept by SharedSettingsManager).
 */
public class SAccount {

	@SerializedName("username")
	private String mUsername;

	@SerializedName("mg_token")
	private String mToken;

	@SerializedName("game_name")
	private String mGameName;

	@SerializedName("last_login")
	private long mLastLogin;

	@SerializedName("temporary_guest")
	private boolean mIsTemporaryGuest;

	@SerializedName("login_from_play_now")
	private boolean mIsLoginFromPlayNow;

	@SerializedName("login_source")
	private String mLoginSource;

	/**
	 * The arguments are stored one-to-one in declaration order, and nothing is checked or
	 * defaulted.
	 */
	public SAccount(String aUsername, String aToken, String aGameName, long aLastLogin, boolean aIsTemporaryGuest,
			boolean aIsLoginFromPlayNow, String aLoginSource) {
		mUsername = aUsername;
		mToken = aToken;
		mGameName = aGameName;
		mLastLogin = aLastLogin;
		mIsTemporaryGuest = aIsTemporaryGuest;
		mIsLoginFromPlayNow = aIsLoginFromPlayNow;
		mLoginSource = aLoginSource;
	}

	public String getUsername() {
		return mUsername;
	}
}
