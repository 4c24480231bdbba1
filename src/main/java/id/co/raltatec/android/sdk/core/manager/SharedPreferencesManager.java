/*
 * Persists the SDK's per-product state in one Android SharedPreferences file: the last signed-in
 * member and character, the last game server, tokens, rating and invite flags, install data,
 * AIHelp settings and a JSON list of pending purchase transactions. A singleton comes from
 * getInstance, whose initL derives the file name and every key from the manifest's product id, so
 * getInstance must succeed before any save or load method is used. Every save goes through an
 * editor and apply. Most load methods fall back to a fixed default (-1, empty string, false or 0)
 * when a key is missing or holds another type.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SListTransaction;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.model.STransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps one instance per process in mInstance; every key field and mSharedPrefs stay null until
 * initL has run with a non-null context.
 */
public class SharedPreferencesManager {
    private static final String KTag = "MGSDK.SharedPreferences";
    private static final String KName = "id.co.raltatec.android.sdk.shared_prefs";
    /**
     * Shared by every getInstance call and reset to null whenever initialisation fails, so the
     * next call starts over.
     */
    private static SharedPreferencesManager mInstance = null;
    /**
     * Compared by reference in initL to decide whether the keys and the preferences file must be
     * rebuilt.
     */
    private Context mContext = null;
    private SharedPreferences mSharedPrefs = null;
    private String mName = null;
    /**
     * Each String field from here down holds a full preference key, not a value; initL fills them
     * all at once.
     */
    private String mLastUserId;
    private String mLastUsername;
    private String mLastFullname;
    private String mLastEmail;
    private String mLastLevel;
    private String mLastVipServer;
    private String mLastCharId;
    private String mLastCharName;
    private String mLastServerId;
    private String mLastServerServerId;
    private String mLastServerNumber;
    private String mLastServerName;
    private String mLastServerUnderMaintenance;
    private String mLastServerAddress;
    private String mLastServerVersionCode;
    private String mMgToken;
    private String mLastActionId;
    private String mLastActionDetail;
    private String mLoginSourceTag;
    private String mIsVip;
    private String mRegisterTime;
    private String mIsTemporaryGuest;
    private String mPlayNowToken;
    private String mPlayNowIsTemporaryGuest;
    private String mIsLoginFromPlayNow;
    private String mHasGivenRating;
    private String mLastRatingValue;
    private String mLastRatingApkVersionNumber;
    private String mLoginRatingCounter;
    private String mIsFirstOpenApps;
    private String mProfileImageUrl;
    private String mOpenAppsCount;
    private String mAlreadyAskingForPermissions;
    private String mAppInvitePromotionCode;
    private String mDoneInvite;
    private String mReferrer;
    private String mHasSentInstallReferrer;
    private String mAdvertisingId;
    private String mLastGoogleTransactions;
    private String mRewardTypes;
    private String mLogToggle;
    private String mPushToken;
    private String mInstallId;
    private String mReceivedRewardMembers;
    private String mAllowAutoLoginGPGS;
    /**
     * Value read by the first loadOpenCountApps call on this instance; null means the counter has
     * not yet been read and bumped.
     */
    private Integer mCachedOpenAppsCount;
    private String mAIHelpAppId;
    private String mAIHelpAppKey;
    private String mAIHelpDomain;
    private String mAIHelpStatus;

    private SharedPreferencesManager() {
    }

    /**
     * Throws NullPointerException when the context is null or the manifest has no product id.
     * Otherwise it rebuilds every key and reopens the file, but only when the context differs by
     * reference from the stored one, so passing the same context again does nothing.
     */
    private void initL(Context aContext) {
        if (aContext == null) {
            NLog.d(KTag, "Null context passed to preference manager.");
            throw new NullPointerException("Context is not ready.");
        }
        if (aContext != mContext) {
            mContext = aContext;
            // Read again each time the context changes; a different product id points the manager
            // at a separate file and a separate set of keys.
            Long productId = ManifestData.getProductId(mContext);
            if (productId == null) throw new NullPointerException("Product ID is not specified.");
            // With product id 42 this gives "id.co.raltatec.android.sdk.shared_prefs.p42". That
            // string is both the file name and the prefix of each key, e.g. "...p42.last_user_id".
            // The suffix strings below are what is on disk, so changing one orphans the value
            // already stored under it.
            mName = String.format("%s.p%s", KName, productId);
            mLastUserId = String.format("%s.%s", mName, "last_user_id");
            mLastUsername = String.format("%s.%s", mName, "last_username");
            mLastFullname = String.format("%s.%s", mName, "last_fullname");
            mLastEmail = String.format("%s.%s", mName, "last_email");
            mLastLevel = String.format("%s.%s", mName, "last_level");
            mLastVipServer = String.format("%s.%s", mName, "last_vip_server");
            mLastCharId = String.format("%s.%s", mName, "last_char_id");
            mLastCharName = String.format("%s.%s", mName, "last_char_name");
            mLastServerId = String.format("%s.%s", mName, "last_server.id");
            mLastServerServerId = String.format("%s.%s", mName, "last_server.server_id");
            mLastServerNumber = String.format("%s.%s", mName, "last_server.number");
            mLastServerName = String.format("%s.%s", mName, "last_server.name");
            mLastServerUnderMaintenance = String.format("%s.%s", mName, "last_server.under_maintenance");
            mLastServerAddress = String.format("%s.%s", mName, "last_server.address");
            mLastServerVersionCode = String.format("%s.%s", mName, "last_server.version_code");
            mMgToken = String.format("%s.%s", mName, "mg_token");
            mLastActionId = String.format("%s.%s", mName, "last_action.id");
            mLastActionDetail = String.format("%s.%s", mName, "last_action.detail");
            mIsVip = String.format("%s.%s", mName, "is_vip");
            mRegisterTime = String.format("%s.%s", mName, "register_time");
            mIsTemporaryGuest = String.format("%s.%s", mName, "is_temporary_guest");
            mPlayNowToken = String.format("%s.%s", mName, "click_and_play_token");
            mPlayNowIsTemporaryGuest = String.format("%s.%s", mName, "click_and_play_is_temporary_guest");
            mIsLoginFromPlayNow = String.format("%s.%s", mName, "login_from_click_and_play");
            mLoginSourceTag = String.format("%s.%s", mName, "last_login_source");
            mHasGivenRating = String.format("%s.%s", mName, "has_given_rating");
            mLastRatingValue = String.format("%s.%s", mName, "last_rating_value");
            mLastRatingApkVersionNumber = String.format("%s.%s", mName, "last_rating_apk_version");
            mLoginRatingCounter = String.format("%s.%s", mName, "login_rating_counter");
            mIsFirstOpenApps = String.format("%s.%s", mName, "is_first_open_apps");
            mProfileImageUrl = String.format("%s.%s", mName, "profile_image_url");
            mOpenAppsCount = String.format("%s.%s", mName, "is_open_apps_count");
            mAlreadyAskingForPermissions = String.format("%s.%s", mName, "already_asking_for_permissions");
            mAppInvitePromotionCode = String.format("%s.%s", mName, "app_invite_promotion_code");
            mDoneInvite = String.format("%s.%s", mName, "has_done_invite");
            mLogToggle = String.format("%s.%s", mName, "log_toggle");
            mLastGoogleTransactions = String.format("%s.%s", mName, "last_google_transactions");
            mReferrer = String.format("%s.%s", mName, "install_referrer");
            mHasSentInstallReferrer = String.format("%s.%s", mName, "has_sent_install_referrer");
            mAdvertisingId = String.format("%s.%s", mName, "google_advertising_id");
            mInstallId = String.format("%s.%s", mName, "raltatec_install_id");
            mRewardTypes = String.format("%s.%s", mName, "notify_reward_types");
            mReceivedRewardMembers = String.format("%s.%s", mName, "received_reward_members");
            mAllowAutoLoginGPGS = String.format("%s.%s", mName, "allow_auto_login_gpgs");
            mPushToken = String.format("%s.%s", mName, "push_notification_token");
            mAIHelpAppId = String.format("%s.%s", mName, "aihelp_app_id");
            mAIHelpAppKey = String.format("%s.%s", mName, "aihelp_app_key");
            mAIHelpDomain = String.format("%s.%s", mName, "aihelp_domain");
            mAIHelpStatus = String.format("%s.%s", mName, "aihelp_status");
            // Opened after all keys are set, under the same mName that prefixes them; MODE_PRIVATE
            // limits the file to this app.
            mSharedPrefs = mContext.getSharedPreferences(mName, Context.MODE_PRIVATE);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns null for a null context without touching the singleton. Otherwise it creates the
     * instance on first use and calls initL on every call. If initL throws, the error is logged,
     * the singleton is dropped and null is returned, so callers must check the result.
     */
    public static SharedPreferencesManager getInstance(Context aContext) {
        SharedPreferencesManager manager = null;
        if (aContext != null) {
            if (mInstance == null) {
                mInstance = new SharedPreferencesManager();
                try {
                    mInstance.initL(aContext);
                } catch (Exception e) {
                    NLog.e(KTag, "Failed to instantiate preference manager.", e);
                    mInstance = null;
                }
                manager = mInstance;
            } else {
                try {
                    // A failure here also discards the instance built earlier, so the next call
                    // creates a new one.
                    mInstance.initL(aContext);
                } catch (Exception e) {
                    NLog.e(KTag, "Failed to initialize preference manager.", e);
                    mInstance = null;
                }
                manager = mInstance;
            }
        }

        return manager;
    }

    /**
     * Stores the id as a long under the same key saveMember uses. Long.parseLong throws
     * NumberFormatException for null or non-numeric text such as "12a", and nothing is written in
     * that case.
     */
    public void saveLastId(String aId) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putLong(mLastUserId, Long.parseLong(aId));
        editor.apply();
    }

    /**
     * Returns -1 when no id is stored, and also when the key holds another type: SharedPreferences
     * then throws ClassCastException, which is caught here.
     */
    public Long loadLastUserId() {
        Long lastId = -1L;
        try {
            lastId = mSharedPrefs.getLong(mLastUserId, -1L);
        } catch (Exception aE) {
            // Ignored
        }
        return lastId;
    }

    /**
     * Writes character id, name, level and VIP server in one editor so they are applied together;
     * saveLastLevel later updates only the level key.
     */
    public void saveLastChar(String aCharId, String aCharName, long aLevel, long aVipServer) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mLastCharId, aCharId);
        editor.putString(mLastCharName, aCharName);
        editor.putLong(mLastLevel, aLevel);
        editor.putLong(mLastVipServer, aVipServer);
        editor.apply();
    }

    public void saveLastLevel(long aLevel) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putLong(mLastLevel, aLevel);
        editor.apply();
    }

    public Long loadLastVipServer() {
        Long lastVipServer = -1L;
        try {
            lastVipServer = mSharedPrefs.getLong(mLastVipServer, -1L);
        } catch (Exception aE) {
            // Ignored
        }
        return lastVipServer;
    }

    /**
     * An empty string means no character was saved or clearUserData reset it.
     */
    public String loadLastCharId() {
        String lastCharId = "";
        try {
            lastCharId = mSharedPrefs.getString(mLastCharId, "");
        } catch (Exception aE) {
            // Ignored
        }
        return lastCharId;
    }

    /**
     * The name is not reset by clearUserData, so it can be non-empty while loadLastCharId returns
     * an empty string.
     */
    public String loadLastCharName() {
        String lastCharName = "";
        try {
            lastCharName = mSharedPrefs.getString(mLastCharName, "");
        } catch (Exception aE) {
            // Ignored
        }
        return lastCharName;
    }

    /**
     * Returns -1 both when nothing was saved and after clearUserData, which writes -1 here.
     */
    public Long loadLastLevel() {
        Long lastLevel = -1L;
        try {
            lastLevel = mSharedPrefs.getLong(mLastLevel, -1L);
        } catch (Exception aE) {
            // Ignored
        }
        return lastLevel;
    }

    public void saveLastUsername(String aUsername) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mLastUsername, aUsername);
        editor.apply();
    }

    public String loadLastUsername() {
        String lastUsername = "";
        try {
            lastUsername = mSharedPrefs.getString(mLastUsername, "");
        } catch (Exception aE) {
            // Ignored
        }
        return lastUsername;
    }

    public void saveLastFullname(String aFullname) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mLastFullname, aFullname);
        editor.apply();
    }

    public String loadLastFullname() {
        String lastFullname = "";
        try {
            lastFullname = mSharedPrefs.getString(mLastFullname, "");
        } catch (Exception aE) {
            // Ignored
        }
        return lastFullname;
    }

    public void saveLastEmail(String aEmail) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mLastEmail, aEmail);
        editor.apply();
    }

    public String loadLastEmail() {
        String lastEmail = "";
        try {
            lastEmail = mSharedPrefs.getString(mLastEmail, "");
        } catch (Exception aE) {
            // Ignored
        }
        return lastEmail;
    }

    /**
     * Copies id, names, email, token, VIP and guest flags, register time, login source and image
     * URL in one editor; these are the keys loadLastMember reads back. A null member throws before
     * anything is written.
     */
    public void saveMember(SMember aMember) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putLong(mLastUserId, aMember.getId());
        editor.putString(mLastUsername, aMember.getUsername());
        editor.putString(mLastFullname, aMember.getFullname());
        editor.putString(mLastEmail, aMember.getEmail());
        editor.putString(mMgToken, aMember.getToken());
        editor.putBoolean(mIsVip, aMember.getIsVip());
        editor.putLong(mRegisterTime, aMember.getRegisterTime());
        editor.putBoolean(mIsTemporaryGuest, aMember.isTemporaryGuest());
        editor.putString(mLoginSourceTag, aMember.getLoginSource());
        editor.putString(mProfileImageUrl, aMember.getImageUrl());
        editor.apply();
    }

    /**
     * Rebuilds a member from the individual loaders, so each missing field takes that loader's
     * default, e.g. id -1, an empty token and register time -1. The literals false and 0 fill two
     * constructor arguments that are not stored here. After clearUserData, the id, names and email
     * still come back, but with an empty token.
     */
    public SMember loadLastMember() {
        return new SMember(loadLastUserId(), loadLastUsername(), loadLastFullname(), loadMgToken(), loadIsVip(), loadRegisterTime(), false, loadLastEmail(), loadIsTemporaryGuest(), loadLoginSource(), 0, loadLastProfileImageUrl());
    }

    /**
     * A null server writes sentinel values instead of removing keys: -1 for id, server id, number
     * and version code, empty strings and false. loadLastServer treats id -1 as no server.
     */
    public void saveLastServer(SGameServer aServer) {
        if (aServer != null) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putLong(mLastServerId, aServer.getId());
            editor.putLong(mLastServerServerId, aServer.getServerId());
            editor.putInt(mLastServerNumber, aServer.getNumber());
            editor.putString(mLastServerName, aServer.getName());
            editor.putBoolean(mLastServerUnderMaintenance, aServer.isUnderMaintenance());
            editor.putString(mLastServerAddress, aServer.getAddress());
            editor.putInt(mLastServerVersionCode, aServer.getVersionCode());
            editor.apply();
        } else {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putLong(mLastServerId, -1);
            editor.putLong(mLastServerServerId, -1);
            editor.putInt(mLastServerNumber, -1);
            editor.putString(mLastServerName, "");
            editor.putBoolean(mLastServerUnderMaintenance, false);
            editor.putString(mLastServerAddress, "");
            editor.putInt(mLastServerVersionCode, -1);
            editor.apply();
        }
    }

    /**
     * Reads the last_server.server_id key, not last_server.id, and returns -1 when that key is
     * missing or unreadable.
     */
    public long loadLastServerId() {
        long serverId = -1L;
        try {
            serverId = mSharedPrefs.getLong(mLastServerServerId, -1L);
        } catch (Exception aE) {
            // Ignored
        }
        return serverId;
    }

    /**
     * Returns null when the stored id is -1, which covers a first run, saveLastServer(null) and
     * clearUserData. A ClassCastException from a mismatched stored type is caught and also yields
     * null.
     */
    public SGameServer loadLastServer() {
        SGameServer lastServer = null;
        try {
            long id = mSharedPrefs.getLong(mLastServerId, -1L);
            long serverId = mSharedPrefs.getLong(mLastServerServerId, -1L);
            int number = mSharedPrefs.getInt(mLastServerNumber, -1);
            String name = mSharedPrefs.getString(mLastServerName, "");
            boolean underMaintenance = mSharedPrefs.getBoolean(mLastServerUnderMaintenance, false);
            String address = mSharedPrefs.getString(mLastServerAddress, "");
            int versionCode = mSharedPrefs.getInt(mLastServerVersionCode, -1);
            lastServer = (id == -1 ? null : new SGameServer(id, serverId, number, name, underMaintenance, address, versionCode));
        } catch (Exception aE) {
            // Ignored
        }
        return lastServer;
    }

    /**
     * Changes only the token; the rest of the member record stays as saveMember left it.
     */
    public void saveMgToken(String aMgToken) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mMgToken, aMgToken);
        editor.apply();
    }

    /**
     * Resets the token, character id, level, VIP server, login source, the whole last server and
     * the VIP and guest flags by writing defaults rather than removing keys. User id, username,
     * full name, email, character name, register time and profile image URL are left in place.
     */
    public void clearUserData() {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mMgToken, "");
        editor.putLong(mLastLevel, -1);
        editor.putString(mLastCharId, "");
        editor.putLong(mLastVipServer, -1);
        editor.putString(mLoginSourceTag, "");
        editor.putLong(mLastServerId, -1);
        editor.putLong(mLastServerServerId, -1);
        editor.putInt(mLastServerNumber, -1);
        editor.putString(mLastServerName, "");
        editor.putBoolean(mLastServerUnderMaintenance, false);
        editor.putString(mLastServerAddress, "");
        editor.putInt(mLastServerVersionCode, -1);
        editor.putBoolean(mIsVip, false);
        editor.putBoolean(mIsTemporaryGuest, false);
        editor.apply();
    }

    public void saveLoginSource(String loginSource) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mLoginSourceTag, loginSource);
        editor.apply();
    }

    public String loadLastProfileImageUrl() {
        String profileImageUrl = "";
        try {
            profileImageUrl = mSharedPrefs.getString(mProfileImageUrl, "");
        } catch (Exception aE) {
            // Ignored
        }
        return profileImageUrl;
    }

    public void saveLastProfileImageUrl(String aImageUrl) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mProfileImageUrl, aImageUrl);
        editor.apply();
    }

    public String loadLoginSource() {
        String loginSource = "";
        try {
            loginSource = mSharedPrefs.getString(mLoginSourceTag, "");
        } catch (Exception aE) {
            // Ignored
        }
        return loginSource;
    }

    public String loadMgToken() {
        String lastMgToken = "";
        try {
            lastMgToken = mSharedPrefs.getString(mMgToken, "");
        } catch (Exception aE) {
            // Ignored
        }
        return lastMgToken;
    }

    /**
     * Changes only the action id; the stored detail keeps its earlier value, so
     * loadLastActionDetail may pair it with an older action.
     */
    public void saveLastAction(int aActionId) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(mLastActionId, aActionId);
        editor.apply();
    }

    public void saveLastAction(int aActionId, int aActionDetail) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(mLastActionId, aActionId);
        editor.putInt(mLastActionDetail, aActionDetail);
        editor.apply();
    }

    public Integer loadLastActionId() {
        Integer actionId = -1;
        try {
            actionId = mSharedPrefs.getInt(mLastActionId, -1);
        } catch (Exception aE) {
            // Ignored
        }
        return actionId;
    }

    public Integer loadLastActionDetail() {
        Integer actionDetail = -1;
        try {
            actionDetail = mSharedPrefs.getInt(mLastActionDetail, -1);
        } catch (Exception aE) {
            // Ignored
        }
        return actionDetail;
    }

    public void saveIsVip(boolean isVip) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mIsVip, isVip);
        editor.apply();
    }

    /**
     * This read has no catch, unlike most loaders here, so a value stored under this key with
     * another type throws ClassCastException to the caller.
     */
    public boolean loadIsVip() {
        return mSharedPrefs.getBoolean(mIsVip, false);
    }

    public void saveRegisterTime(long aRegisterTime) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putLong(mRegisterTime, aRegisterTime);
        editor.apply();
    }

    /**
     * Returns -1 when no register time was saved; no catch wraps this read.
     */
    public long loadRegisterTime() {
        return mSharedPrefs.getLong(mRegisterTime, -1L);
    }

    public void saveIsTemporaryGuest(boolean isTemporaryGuest) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mIsTemporaryGuest, isTemporaryGuest);
        editor.apply();
    }

    public boolean loadIsTemporaryGuest() {
        return mSharedPrefs.getBoolean(mIsTemporaryGuest, false);
    }

    public void savePlayNowToken(String aPlayNowToken) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mPlayNowToken, aPlayNowToken);
        editor.apply();
    }

    public String loadPlayNowToken() {
        String playNowToken = "";
        try {
            playNowToken = mSharedPrefs.getString(mPlayNowToken, "");
        } catch (Exception aE) {
            // Ignored
        }
        return playNowToken;
    }

    public boolean loadPlayNowIsTemporaryGuest() {
        return mSharedPrefs.getBoolean(mPlayNowIsTemporaryGuest, false);
    }

    public void savePlayNowIsTemporaryGuest(boolean isPlayNowTemporaryGuest) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mPlayNowIsTemporaryGuest, isPlayNowTemporaryGuest);
        editor.apply();
    }

    public void saveIsLoginFromPlayNow(boolean aIsLoginFromPlayNow) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mIsLoginFromPlayNow, aIsLoginFromPlayNow);
        editor.apply();
    }

    public boolean loadIsLoginFromPlayNow() {
        boolean value = false;
        try {
            value = mSharedPrefs.getBoolean(mIsLoginFromPlayNow, false);
        } catch (Exception aE) {
            // Ignored
        }
        return value;
    }

    /**
     * Marks the rating as given, stores the value and records the app's versionCode, all in one
     * apply. If the package lookup fails, the stack trace is printed and the version key keeps its
     * old value, while the flag and rating are still written.
     */
    public void saveRating(float aRating) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mHasGivenRating, true);
        editor.putFloat(mLastRatingValue, aRating);
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            editor.putInt(mLastRatingApkVersionNumber, info.versionCode);
        } catch (PackageManager.NameNotFoundException aE) {
            aE.printStackTrace();
        }
        editor.apply();
    }

    /**
     * Sets only the flag; loadLastRatingValue and loadLastRatingApkVersionCode keep returning
     * whatever was stored before, or 0.
     */
    public void saveHasGivenRating() {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mHasGivenRating, true);
        editor.apply();
    }

    public boolean hasGivenRating() {
        boolean hasGivenRating = false;
        try {
            hasGivenRating = mSharedPrefs.getBoolean(mHasGivenRating, false);
        } catch (Exception aE) {
            // Ignored
        }
        return hasGivenRating;
    }

    public float loadLastRatingValue() {
        float ratingValue = 0;
        try {
            ratingValue = mSharedPrefs.getFloat(mLastRatingValue, 0);
        } catch (Exception aE) {
            // Ignored
        }
        return ratingValue;
    }

    public int loadLastRatingApkVersionCode() {
        int ratingVersionCode = 0;
        try {
            ratingVersionCode = mSharedPrefs.getInt(mLastRatingApkVersionNumber, 0);
        } catch (Exception aE) {
            // Ignored
        }
        return ratingVersionCode;
    }

    /**
     * Defaults to 0. saveLoginRatingCounter writes whatever value it is given, and no method here
     * increments the counter itself.
     */
    public int loadLoginRatingCounter() {
        int counter = 0;
        try {
            counter = mSharedPrefs.getInt(mLoginRatingCounter, 0);
        } catch (Exception aE) {
            // Ignored
        }
        return counter;
    }

    /**
     * Returns the count as it was before this launch and stores the count plus one. With 3 stored,
     * the first call returns 3 and writes 4, later calls on the same instance return the cached 3,
     * and the next process starts from 4. A fresh install returns 0.
     */
    public int loadOpenCountApps() {
        try {
            // Read once per process and store the incremented count for the next launch
            if (mCachedOpenAppsCount == null) {
                mCachedOpenAppsCount = mSharedPrefs.getInt(mOpenAppsCount, 0);
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putInt(mOpenAppsCount, mCachedOpenAppsCount + 1);
                editor.apply();
            }
        } catch (Exception aE) {
            // Ignored
        }
        return mCachedOpenAppsCount;
    }

    public void saveAlreadyAskingForPermissions(boolean aState) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mAlreadyAskingForPermissions, aState);
        editor.apply();
    }

    public boolean isAlreadyAskingForPermissions() {
        boolean value = false;
        try {
            value = mSharedPrefs.getBoolean(mAlreadyAskingForPermissions, false);
        } catch (Exception aE) {
            // Ignored
        }
        return value;
    }

    /**
     * Returns true on the first call ever and writes false, so every later call, even in the same
     * process, returns false. If the read throws, true is returned and nothing is written.
     */
    public boolean isFirstOpenApps() {
        boolean value = true;
        try {
            value = mSharedPrefs.getBoolean(mIsFirstOpenApps, true);
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean(mIsFirstOpenApps, false);
            editor.apply();
        } catch (Exception aE) {
            value = true;
        }
        return value;
    }

    public void saveLoginRatingCounter(int counter) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(mLoginRatingCounter, counter);
        editor.apply();
    }

    public void saveAppInvitePromotionCode(String aAppInvitePromotionCode) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mAppInvitePromotionCode, aAppInvitePromotionCode);
        editor.apply();
    }

    public String loadAppInvitePromotionCode() {
        String promotionCode = "";
        try {
            promotionCode = mSharedPrefs.getString(mAppInvitePromotionCode, "");
        } catch (Exception aE) {
            // Ignored
        }
        return promotionCode;
    }

    public void saveDoneInvite(boolean done) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mDoneInvite, done);
        editor.apply();
    }

    public boolean hasDoneInvites() {
        boolean hasDoneInvites = false;
        try {
            hasDoneInvites = mSharedPrefs.getBoolean(mDoneInvite, false);
        } catch (Exception aE) {
            // Ignored
        }
        return hasDoneInvites;
    }

    public void saveInstallReferrer(String referrer) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mReferrer, referrer);
        editor.apply();
    }

    public String loadInstallReferrer() {
        String installReferrer = "";
        try {
            installReferrer = mSharedPrefs.getString(mReferrer, "");
        } catch (Exception aE) {
            // Ignored
        }
        return installReferrer;
    }

    public void saveSentInstallReferrer(boolean sent) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mHasSentInstallReferrer, sent);
        editor.apply();
    }

    public boolean hasSentInstallReferrer() {
        boolean hasSentInstallReferrer = false;
        try {
            hasSentInstallReferrer = mSharedPrefs.getBoolean(mHasSentInstallReferrer, false);
        } catch (Exception aE) {
            // Ignored
        }
        return hasSentInstallReferrer;
    }

    public void saveRewardTypes(String rewardTypes) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mRewardTypes, rewardTypes);
        editor.apply();
    }

    /**
     * The string is stored as given and only the returned copy is lowercased, so "AbC" is saved
     * unchanged and read back as "abc".
     */
    public String loadRewardTypes() {
        String rewardTypes = "";
        try {
            rewardTypes = mSharedPrefs.getString(mRewardTypes, "").toLowerCase();
        } catch (Exception aE) {
            // Ignored
        }
        return rewardTypes;
    }

    public void saveAdvertisingId(String advertisingId) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mAdvertisingId, advertisingId);
        editor.apply();
    }

    public String loadAdvertisingId() {
        String advertisingId = "";
        try {
            advertisingId = mSharedPrefs.getString(mAdvertisingId, "");
        } catch (Exception aE) {
            // Ignored
        }
        return advertisingId;
    }

    public void saveInstallId(String aInstallId) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mInstallId, aInstallId);
        editor.apply();
    }

    public String loadInstallId() {
        String installId = "";
        try {
            installId = mSharedPrefs.getString(mInstallId, "");
        } catch (Exception aE) {
            // Ignored
        }
        return installId;
    }

    public void savePushToken(String aPushToken) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mPushToken, aPushToken);
        editor.apply();
    }

    public String loadPushToken() {
        String pushToken = "";
        try {
            pushToken = mSharedPrefs.getString(mPushToken, "");
        } catch (Exception aE) {
            // Ignored
        }
        return pushToken;
    }

    /**
     * Uses one key per reward type, built by appending an underscore and the type, e.g. type gold
     * gives "...received_reward_members_gold". A null type is concatenated as the text "null".
     */
    public void saveReceivedRewardMembers(String aRewardType, String aReceivedRewardMembers) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mReceivedRewardMembers + "_" + aRewardType, aReceivedRewardMembers);
        editor.apply();
    }

    /**
     * Must get the same reward type string used when saving, with the same case, because the key
     * is built the same way.
     */
    public String loadReceivedRewardMembers(String aRewardType) {
        String receivedRewardMembers = "";
        try {
            receivedRewardMembers = mSharedPrefs.getString(mReceivedRewardMembers + "_" + aRewardType, "");
        } catch (Exception aE) {
            // Ignored
        }
        return receivedRewardMembers;
    }

    /**
     * Flips the stored flag based on loadLogToggle, which is also true for a debuggable app. In
     * that case the computed value is always false: false is stored and NLog is switched off, yet
     * loadLogToggle still reports true. In a non-debuggable app, each call alternates the stored
     * flag and the NLog state.
     */
    public void switchLogOnOff() {
        NLog.d(KTag, "switchLogOnOff");
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        boolean turnLogOn = !loadLogToggle();
        editor.putBoolean(mLogToggle, turnLogOn);
        editor.apply();
        if (turnLogOn) {
            NLog.d(KTag, "Log turned on");
            NLog.turnLogOn();
        } else {
            NLog.d(KTag, "Log turned off");
            NLog.turnLogOff();
        }
    }

    /**
     * Combines the stored flag with the app's FLAG_DEBUGGABLE bit, so a debuggable app always
     * reads true whatever was saved.
     */
    public boolean loadLogToggle() {
        boolean debug = ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        return mSharedPrefs.getBoolean(mLogToggle, false) || debug;
    }

    /**
     * Deserialises the whole pending list, which is stored as one JSON string. Returns null rather
     * than an empty list when nothing is stored, when the JSON is malformed, or when it parses to
     * null, so every caller checks for null.
     */
    public List<STransaction> loadPendingTransactions() {
        String transactionString = mSharedPrefs.getString(mLastGoogleTransactions, "");
        NLog.d(KTag, "");
        SListTransaction storedList = null;
        try {
            if (transactionString != "") {
                storedList = new Gson().fromJson(transactionString, SListTransaction.class);
            }
        } catch (JsonSyntaxException e) {
            // Malformed JSON is treated like an empty store; the bad string stays on disk until a
            // later save overwrites it.
            NLog.d(KTag, "Failed to Read json for List Transaction");
            return null;
        }
        if (storedList == null) {
            NLog.d(KTag, "No pending transactions yet");
            return null;
        } else {
            return storedList.getTransactions();
        }
    }

    /**
     * Keeps at most one pending transaction per SKU: an existing entry with the same SKU is
     * removed, the new one is appended, and the whole list is rewritten. With stored SKUs [a, b]
     * and a new b, the result is [a, new b].
     */
    public void savePendingTransaction(STransaction aTransaction) {
        NLog.d(KTag, "savePendingTransaction: " + aTransaction.getSku() + "\n, gid: " + aTransaction.getGoogleOrderId() + "\n, mtxnid: " + aTransaction.getTxnId());
        NLog.d(KTag, "savePendingTransaction: " + aTransaction.getSku());
        List<STransaction> transactions = loadPendingTransactions();
        if (transactions != null) {
            for (STransaction transaction : transactions) {
                if (transaction.getSku().equals(aTransaction.getSku())) {
                    // Breaking right after remove matters, because continuing a for-each over a
                    // standard list after a removal raises ConcurrentModificationException.
                    transactions.remove(transaction);
                    break;
                }
            }
        } else {
            transactions = new ArrayList<STransaction>();
        }
        transactions.add(aTransaction);
        savePendingTransactions(transactions);
    }

    /**
     * Removes only the first entry with a matching SKU and rewrites the list even when none
     * matched; nothing happens when no list is stored.
     */
    public void removePendingTransactionFromSku(String aSku) {
        NLog.d(KTag, "removePendingTransactionFromSku: " + aSku);
        List<STransaction> transactions = loadPendingTransactions();
        if (transactions != null) {
            NLog.d(KTag, "Saved transaction list size: " + transactions.size());
            for (STransaction transaction : transactions) {
                NLog.d(KTag, "Saved transaction: " + transaction.getSku() + "\n, gid: " + transaction.getGoogleOrderId() + "\n, mtxnid: " + transaction.getTxnId());
                if (transaction.getSku().equals(aSku)) {
                    NLog.d(KTag, "Found the transaction with same SKU. Deleting...");
                    transactions.remove(transaction);
                    break;
                }
            }
            savePendingTransactions(transactions);
        }
    }

    /**
     * Linear search that returns the first transaction with the given SKU, or null when there is
     * none or nothing is stored; the stored list is not changed.
     */
    public STransaction getTransactionFromSku(String aSku) {
        NLog.d(KTag, "getTransactionFromSku: " + aSku);
        List<STransaction> transactions = loadPendingTransactions();
        if (transactions != null) {
            for (STransaction transaction : transactions) {
                NLog.d(KTag, "Saved transaction: " + transaction.getSku() + "\n, gid: " + transaction.getGoogleOrderId() + "\n, mtxnid: " + transaction.getTxnId());
                if (transaction.getSku().equals(aSku)) {
                    NLog.d(KTag, "Found the transaction with same SKU");
                    return transaction;
                }
            }
        }
        return null;
    }

    /**
     * Overwrites the whole stored list under one key; nothing is merged with what was saved
     * before.
     */
    public void savePendingTransactions(List<STransaction> aTransactionList) {
        NLog.d(KTag, "savePendingTransactions called()");
        String json;
        try {
            json = new Gson().toJson(new SListTransaction(aTransactionList));
        } catch (JsonSyntaxException e) {
            NLog.d(KTag, "Failed to Create json from List Transaction");
            return;
        }
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mLastGoogleTransactions, json);
        editor.apply();
    }

    public void saveAllowAutoLoginGPGS(boolean allowAutoLoginGpgs) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mAllowAutoLoginGPGS, allowAutoLoginGpgs);
        editor.apply();
    }

    /**
     * Falls back to the manifest setting from ManifestData.mgLoginGpgsAtBeginning until a value is
     * saved; after that, the saved value wins.
     */
    public boolean loadAllowAutoLoginGPGS() {
        return mSharedPrefs.getBoolean(mAllowAutoLoginGPGS, ManifestData.mgLoginGpgsAtBeginning(mContext));
    }

    public void saveAIHelpAppId(String aAiHelpId) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mAIHelpAppId, aAiHelpId);
        editor.apply();
    }

    public String loadAIHelpAppId() {
        String aiHelpId = "";
        try {
            aiHelpId = mSharedPrefs.getString(mAIHelpAppId, "");
        } catch (Exception aE) {
            // Ignored
        }
        return aiHelpId;
    }

    public void saveAIHelpAppKey(String aAiHelpKey) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mAIHelpAppKey, aAiHelpKey);
        editor.apply();
    }

    public String loadAIHelpAppKey() {
        String aiHelpKey = "";
        try {
            aiHelpKey = mSharedPrefs.getString(mAIHelpAppKey, "");
        } catch (Exception aE) {
            // Ignored
        }
        return aiHelpKey;
    }

    public void saveAIHelpDomain(String aAiHelpDomain) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mAIHelpDomain, aAiHelpDomain);
        editor.apply();
    }

    public String loadAIHelpDomain() {
        String aiHelpDomain = "";
        try {
            aiHelpDomain = mSharedPrefs.getString(mAIHelpDomain, "");
        } catch (Exception aE) {
            // Ignored
        }
        return aiHelpDomain;
    }

    public void saveAIHelpStatus(int aAIHelpStatus) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(mAIHelpStatus, aAIHelpStatus);
        editor.apply();
    }

    /**
     * Returns 0 when no status was saved or when the key holds another type.
     */
    public Integer loadAIHelpStatus() {
        Integer aiHelpStatus = 0;
        try {
            aiHelpStatus = mSharedPrefs.getInt(mAIHelpStatus, 0);
        } catch (Exception aE) {
            // Ignored
        }
        return aiHelpStatus;
    }

    /**
     * A non-static inner class, so each instance holds a reference to an enclosing manager; the
     * map is null until setMap is called and is kept as passed.
     */
    public class MapWrapper {
        private HashMap<String, String> map;

        public HashMap<String, String> getMap() {
            return map;
        }

        public void setMap(HashMap<String, String> map) {
            this.map = map;
        }
    }

}
