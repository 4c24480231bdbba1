/*
 * Reads configuration values from the application's manifest metadata through the lookup helpers
 * inherited from ManifestReader, with one public static getter per key. Each getter checks its
 * static cache field, looks the key up only when that field is unset, stores the result and
 * returns it, so the manifest is normally read once per key for the life of the process. The
 * getters do not depend on each other and can be called in any order, but each needs a Context for
 * its first lookup. The cache fields are static and have no locking, so first calls made at the
 * same moment may each do the lookup.
 */
package id.co.raltatec.android.sdk.common;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

public class ManifestData extends ManifestReader{
    private static final String KTag = "MGSDK.MData";

    /**
     * Prefix for most metadata keys; getMarket, getLineChannelId, isGpgsSupported and getGpgsAppId
     * read keys outside this namespace.
     */
    private static final String MG_PACKAGE_NAME = "id.co.raltatec.android.sdk";

    /**
     * Boxed types let null mean "not read yet", which is what every getter tests before it looks
     * up its key.
     */
    private static Integer mPlatformIndex = null;
    private static String mGameName = null;
    private static Long mProductId = null;
    private static String mAppId = null;
    private static String mAppSecret = null;
    private static String mGplusLicenseKey = null;
    private static Integer mTopupChannelLevel = null;
    private static Boolean mEnableGoogleWallet = null;
    private static String mLandscapeBackgroundImg = null;
    private static String mPortraitBackgroundImg = null;
    private static String mGameLogoImg = null;
    private static Integer mOpenRatingLevel = null;
    private static Integer mOpenRatingLogin = null;
    private static Integer mMinRatingForGoogle = null;
    private static String mMarket = null;
    private static Boolean mIsGpgsSupported = null;
    private static String mLineAppId = null;
    private static String mLineChannelId = null;
    private static String mAdMobId = null;
    private static Boolean mLoginGpgsAtBeginning = null;
    private static String mGpgsAppId = null;

    /**
     * Resource names passed as the fallback argument of the image getters' lookups, used when the
     * manifest gives no value of its own.
     */
    private static final String DEFAULT_BG_LANDSCAPE = "bg_full_landscape";
    private static final String DEFAULT_BG_PORTRAIT = "bg_full_portrait";
    private static final String DEFAULT_IMG_GAME_LOGO = "ic_game_logo";

    public static Long getProductId(Context aContext) {
        if(mProductId==null) {
            mProductId = getLong(aContext,
                    MG_PACKAGE_NAME + ".PRODUCT_ID");
        }
        return mProductId;
    }
    public static String getAppId(Context aContext) {
        // Here an empty string also counts as unset, so an empty APP_ID is looked up again on
        // every call; getters that test only for null, such as getGameName, cache an empty value
        // instead.
        if(mAppId==null || mAppId.length() == 0) {
            mAppId = getString(aContext,
                    MG_PACKAGE_NAME + ".APP_ID");
        }
        return mAppId;
    }
    public static String getAppSecret(Context aContext) {
        if(mAppSecret==null || mAppSecret.length() == 0) {
            mAppSecret = getString(aContext,
                    MG_PACKAGE_NAME + ".APP_SECRET");
        }
        return mAppSecret;
    }
    public static String getGplusLicenseKey(Context aContext) {
        if(mGplusLicenseKey==null || mGplusLicenseKey.length() == 0) {
            mGplusLicenseKey = getString(aContext,
                    MG_PACKAGE_NAME + ".google.plus.LICENSE_KEY");
        }
        return mGplusLicenseKey;
    }
    public static SupportedPlatforms.Platform getPlatform(Context aContext) {
        // Only the index read from the PLATFORM key is cached; the enum conversion and
        // SupportedPlatforms.getPlatform run again on every call.
        if(mPlatformIndex==null) {
            mPlatformIndex = getInt(aContext,
                    MG_PACKAGE_NAME + ".PLATFORM");
        }
        return SupportedPlatforms.getPlatform(aContext,
                SupportedPlatforms.PlatformType.fromValue(mPlatformIndex));
    }
    public static String getGameName(Context aContext) {
        if(mGameName==null) {
            mGameName = getString(aContext,
                    MG_PACKAGE_NAME + ".GAME_NAME");
        }
        return mGameName;
    }
    public static int getTopupChannelLevel(Context aContext) {
        // -1 is passed as the fallback for this key, as it is in the three rating getters below.
        if(mTopupChannelLevel==null) {
            mTopupChannelLevel = getInt(aContext,
                    MG_PACKAGE_NAME + ".OPEN_CHANNEL_LEVEL",-1);
        }
        return mTopupChannelLevel;
    }
    public static boolean getEnableGoogleWallet(Context aContext) {
        if(mEnableGoogleWallet==null) {
            // The fallback is true, so Google Wallet counts as enabled unless the manifest sets
            // this key otherwise.
            mEnableGoogleWallet = getBoolean(aContext,
                    MG_PACKAGE_NAME + ".ENABLE_GW",true);
        }
        return mEnableGoogleWallet;
    }
    public static String getFullLandscapeBackgroundImg(Context context) {
        if(mLandscapeBackgroundImg==null) {
            mLandscapeBackgroundImg = getString(context,
                    MG_PACKAGE_NAME + ".LANDSCAPE_BACKGROUND", DEFAULT_BG_LANDSCAPE);
        }
        return mLandscapeBackgroundImg;
    }
    public static String getFullPortraitBackgroundImg(Context context) {
        if(mPortraitBackgroundImg==null) {
            mPortraitBackgroundImg = getString(context,
                    MG_PACKAGE_NAME + ".PORTRAIT_BACKGROUND", DEFAULT_BG_PORTRAIT);
        }
        return mPortraitBackgroundImg;
    }
    public static String getGameLogoImg(Context context) {
        if(mGameLogoImg==null) {
            mGameLogoImg = getString(context, MG_PACKAGE_NAME + ".GAME_LOGO", DEFAULT_IMG_GAME_LOGO);
        }
        return mGameLogoImg;
    }
    public static int getOpenRatingLogin(Context aContext) {
        if(mOpenRatingLogin==null) {
            mOpenRatingLogin = getInt(aContext,
                    MG_PACKAGE_NAME + ".OPEN_RATING_LOGIN",-1);
        }
        return mOpenRatingLogin;
    }
    public static int getOpenRatingLevel(Context aContext) {
        if(mOpenRatingLevel==null) {
            mOpenRatingLevel = getInt(aContext,
                    MG_PACKAGE_NAME + ".OPEN_RATING_LEVEL",-1);
        }
        return mOpenRatingLevel;
    }
    public static int getMinimumRatingForGoogle(Context aContext) {
        if(mMinRatingForGoogle==null) {
            mMinRatingForGoogle = getInt(aContext,
                    MG_PACKAGE_NAME + ".MIN_RATING_FOR_GOOGLE",-1);
        }
        return mMinRatingForGoogle;
    }

    public static boolean mgLoginGpgsAtBeginning(final Context aContext) {
        if(mLoginGpgsAtBeginning == null) {
            // The fallback is false, so the login at start happens only when the manifest sets
            // this key to true.
            mLoginGpgsAtBeginning = getBoolean(aContext, MG_PACKAGE_NAME + ".LOGIN_GPGS_AT_BEGINNING", false);
        }

        return mLoginGpgsAtBeginning;
    }

    public static String getMarket(Context context) {
        if(mMarket==null) {
            // This key has no SDK prefix, and "default" is the fallback market name.
            mMarket = getString(context,
                    "AF_PRE_INSTALL_NAME", "default");
        }
        return mMarket;
    }

    public static boolean isGpgsSupported(Context aContext) {
        if(mIsGpgsSupported == null) {
            // Reads the same key as getGpgsAppId but caches a separate Boolean, so each of the two
            // methods does its own first lookup.
            String gpgsId = getString(aContext,
                    "com.google.android.gms.games.APP_ID");
            // A null, empty or whitespace-only ID counts as unsupported; for example "  " trims to
            // length 0 and caches false.
            if(gpgsId!=null && gpgsId.trim().length()>0) {
                NLog.d(KTag, "GPGS supported. ID: "+gpgsId);
                mIsGpgsSupported = true;
            } else {
                NLog.d(KTag, "GPGS unsupported");
                mIsGpgsSupported = false;
            }
        }
        return mIsGpgsSupported;
    }

    public static String getLineAppId(Context aContext) {
        if(mLineAppId == null || mLineAppId.length() == 0) {
            mLineAppId = getString(aContext, MG_PACKAGE_NAME + ".line.APP_ID");
        }
        return mLineAppId;
    }

    public static String getLineChannelId(Context aContext) {
        if(mLineChannelId == null || mLineChannelId.length() == 0) {
            mLineChannelId = getString(aContext, "jp.line.sdk.ChannelId");
        }
        return mLineChannelId;
    }
    public static String getAdMobId(Context aContext) {
        if(mAdMobId == null || mAdMobId.length() == 0) {
            mAdMobId = getString(aContext, MG_PACKAGE_NAME + ".admob.APP_ID");
        }
        return mAdMobId;
    }

    public static String getGpgsAppId(Context aContext) {
        // Unlike isGpgsSupported, the raw string is cached here, a blank one included; only a null
        // result leaves the cache unset, so the next call looks the key up again.
        if(mGpgsAppId == null) {
            mGpgsAppId = getString(aContext, "com.google.android.gms.games.APP_ID");
            if(mGpgsAppId != null && mGpgsAppId.trim().length()>0) {
                NLog.d(KTag, "GPGS supported. ID: "+mGpgsAppId);
            } else {
                NLog.d(KTag, "GPGS unsupported");
            }
        }
        return mGpgsAppId;
    }
    
}
