/*
 * Member data parsed from JSON under the annotated keys, or built with the constructor, whose
 * arguments follow the field order. It carries the member's token, VIP flag, balance and image
 * URL. After construction only the temporary-guest flag, the login source and the image bitmap can
 * change, through their setters.
 */
package id.co.raltatec.android.sdk.core.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

public class SMember {

	@SerializedName("id")
	private long mId;

	@SerializedName("username")
	private String mUsername;

	@SerializedName("fullname")
	private String mFullname;

	/**
	 * The token is read from and written to the "mg_token" key.
	 */
	@SerializedName("mg_token")
	private String mToken;

	@SerializedName("vip")
	private boolean mIsVip;

	@SerializedName("register_time")
	private long mRegisterTime;

	@SerializedName("is_register")
	private boolean mIsRegister;

	@SerializedName("email")
	private String mEmail;

	@SerializedName("temporary_guest")
	private boolean mIsTemporaryGuest;

	@SerializedName("login_source")
	private String mLoginSource;

	@SerializedName("balance")
	private int mBalance;

	@SerializedName("image_url")
	private String mImageUrl;

	/**
	 * Gson skips transient fields, so the bitmap is never parsed or serialized. It stays null
	 * until setImageBitmap sets it.
	 */
	private transient Bitmap mImageBitmap;

	public SMember(long aId, String aUsername, String aFullname, String aToken, boolean aIsVip, long aRegisterTime,
			boolean aIsRegister, String aEmail, boolean aIsTemporaryGuest, String aLoginSource, int aBalance, String aImageUrl) {
		mId = aId;
		mUsername = aUsername;
		mFullname = aFullname;
		mToken = aToken;
		mIsVip = aIsVip;
		mRegisterTime = aRegisterTime;
		mIsRegister = aIsRegister;
		mEmail = aEmail;
		mIsTemporaryGuest = aIsTemporaryGuest;
		mLoginSource = aLoginSource;
		mBalance = aBalance;
		mImageUrl = aImageUrl;
	}

	public long getId() {
		return mId;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getFullname() {
		return mFullname;
	}

	public String getToken() {
		return mToken;
	}

	/**
	 * Returns the value read from the "vip" key.
	 */
	public boolean getIsVip() {
		return mIsVip;
	}

	public long getRegisterTime() {
		return mRegisterTime;
	}

	public boolean isRegister() {
		return mIsRegister;
	}

	public String getEmail() {
		return mEmail;
	}

	public boolean isTemporaryGuest() {
		return mIsTemporaryGuest;
	}

	public void setIsTemporaryGuest(boolean aIsTemporaryGuest) {
		mIsTemporaryGuest = aIsTemporaryGuest;
	}

	public String getLoginSource() {
		return mLoginSource;
	}

	public void setLoginSource(String aLoginSource) {
		mLoginSource = aLoginSource;
	}

	public int getBalance() {
		return mBalance;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageBitmap(Bitmap aImageBitmap) {
		mImageBitmap = aImageBitmap;
	}
}
