/*
 * Describes the init reply that Gson fills from JSON: branding such as logo URLs and game and
 * platform names, server settings such as key, domain, API and top-up URL, an account prefix,
 * support contacts, reward types and a nested AI help configuration. It extends MgBaseResponse, so
 * fields declared there come from the same JSON. Each field is bound by its SerializedName key, so
 * renaming a Java field is safe while changing a key string breaks parsing. Any key absent from
 * the JSON leaves its field null.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SAIHelp;

public class InitResponse extends MgBaseResponse {

	@SerializedName("url_logo")
	private String mUrlLogo;

	@SerializedName("url_logo_small")
	private String mUrlLogoSmall;
	
	@SerializedName("game_name")
	private String mGameName;
	
	@SerializedName("platform_name")
	private String mPlatformName;
	
	@SerializedName("key")
	private String mKey;
	
	/**
	 * Read from the "domain" key, the same key SAIHelp uses for its own domain; the two are
	 * separate values at different nesting levels.
	 */
	@SerializedName("domain")
	private String mDomainName;
	
	@SerializedName("api")
	private String mApiAddress;

	@SerializedName("url_topup")
	private String mTopupPageUrl;
	
	@SerializedName("account_prefix")
	private String mAccountPrefix;
	
	@SerializedName("sup_chat_id")
	private String mSupportChatId;

	@SerializedName("sup_email_address")
	private String mSupportEmailAddress;

	@SerializedName("sup_phone_number")
	private String mSupportPhoneNumber;

	/**
	 * Kept as one string exactly as sent; nothing here splits it into separate reward types.
	 */
	@SerializedName("reward_types")
	private String mRewardTypes;

	/**
	 * The "aihelp" JSON object is parsed into an SAIHelp with its own app id, key, domain and
	 * status; it stays null when the key is missing.
	 */
	@SerializedName("aihelp")
	private SAIHelp mAIHelp;

	public String getUrlLogo() {
		return mUrlLogo;
	}

	public void setUrlLogo(String aUrlLogo) {
		mUrlLogo = aUrlLogo;
	}

	public String getUrlLogoSmall() {
		return mUrlLogoSmall;
	}

	public void setUrlLogoSmall(String aUrlLogoSmall) {
		mUrlLogoSmall = aUrlLogoSmall;
	}
	
	public String getGameName() {
		return mGameName;
	}

	public void setGameName(String aGameName) {
		mGameName = aGameName;
	}
	
	public String getPlatformName() {
		return mPlatformName;
	}

	public void setPlatformName(String aPlatformName) {
		mPlatformName = aPlatformName;
	}

	public String getKey() {
		return mKey;
	}

	public void setKey(String aKey) {
		mKey = aKey;
	}

	public String getDomainName() {
		return mDomainName;
	}

	public void setDomainName(String aDomainName) {
		mDomainName = aDomainName;
	}

	public String getApiAddress() {
		return mApiAddress;
	}

	public void setApiAddress(String aApiAddress) {
		mApiAddress = aApiAddress;
	}

	public String getTopupPageUrl() {
		return mTopupPageUrl;
	}

	public void setTopupPageUrl(String aTopupPageUrl) {
		mTopupPageUrl = aTopupPageUrl;
	}
	
	public String getAccountPrefix() {
		return mAccountPrefix;
	}

	public void setAccountPrefix(String aAccountPrefix) {
		mAccountPrefix = aAccountPrefix;
	}
	
	public String getSupportChatId() {
		return mSupportChatId;
	}

	public void setSupportChatId(String aSupportChatId) {
		mSupportChatId = aSupportChatId;
	}


	public String getSupportEmailAddress() {
		return mSupportEmailAddress;
	}

	public void setSupportEmailAddress(String aSupportEmailAddress) {
		mSupportEmailAddress = aSupportEmailAddress;
	}

	public String getSupportPhoneNumber() {
		return mSupportPhoneNumber;
	}

	public void setSupportPhoneNumber(String aSupportPhoneNumber) {
		mSupportPhoneNumber = aSupportPhoneNumber;
	}

	public String getRewardTypes() {
		return mRewardTypes;
	}

	public void setRewardTypes(String aRewardTypes) {
		this.mRewardTypes = aRewardTypes;
	}

	public SAIHelp getAIHelp() {
		return mAIHelp;
	}

	public void setAIHelp(SAIHelp aAIHelp) {
		this.mAIHelp = aAIHelp;
	}
}
