/*
 * Holds the SDK's shared constants in one class that cannot be instantiated: the log tag prefix,
 * version, string keys under the package name, HTTP timeouts, request codes, login provider bit
 * flags, and string values for rewards, social networks, achievements, currencies, items and the
 * reminder notification. Every field is static final, and the nested UIType enum names the sign-on
 * modes.
 */
package id.co.raltatec.android.sdk.common;

/**
 * Global Constants
 */
@SuppressWarnings({"unused", "MismatchedReadAndWriteOfArray"})
public final class Constants {
    // Prepended to a component tag, e.g. KTagPrefix + "GPGSE" gives the log tag "MGSDK.GPGSE".
    static public final String KTagPrefix = "MGSDK.";

    // Version name
    static public final String KVersionName = "3.2.1";
    static public final int KVersionCode = 101;

    // Every key starts with "id.co.raltatec.android.sdk.", usually followed by a feature segment
    // such as topup, webview or login, which keeps it apart from keys defined elsewhere.
    public static final String KMgRequestCode = "id.co.raltatec.android.sdk.requestCode";

    public static final String KMgTopupPointAmount = "id.co.raltatec.android.sdk.topup.pointAmount";
    public static final String KMgTopupInGameValue = "id.co.raltatec.android.sdk.topup.inGameValue";
    public static final String KMgTopupOtherParam = "id.co.raltatec.android.sdk.topup.otherParam";
    public static final String KMgTopupSku = "id.co.raltatec.android.sdk.topup.sku";

    // These three keys sit under the topup segment even though their names do not mention top-up.
    public static final String KMgCharLevel = "id.co.raltatec.android.sdk.topup.characterLevel";
    public static final String KMgOperatorField = "id.co.raltatec.android.sdk.topup.operator";
    public static final String KMgTransactionId = "id.co.raltatec.android.sdk.topup.txnid";

    public static final String KMgTopUpDescription = "id.co.raltatec.android.sdk.topup.description";
    public static final String KMgTopupDenomination = "id.co.raltatec.android.sdk.topup.denomination";
    public static final String KMgTransferInstruction = "id.co.raltatec.android.sdk.topup.transferInstruction";
    public static final String KMgTransferFromBank = "id.co.raltatec.android.sdk.topup.fromBank";
    public static final String KMgTransferFromAccount = "id.co.raltatec.android.sdk.topup.fromAccount";
    public static final String KMgTransferDenomination = "id.co.raltatec.android.sdk.topup.transferAmount";

    public static final String KMgWebviewUrl = "id.co.raltatec.android.sdk.webview.url";
    public static final String KMgWebviewHttpMethod = "id.co.raltatec.android.sdk.webview.httpMethod";
    public static final String KMgWebviewData = "id.co.raltatec.android.sdk.webview.data";
    public static final String KMgWebviewEnableCache = "id.co.raltatec.android.sdk.webview.enableCache";
    public static final String KMgWebviewReload = "id.co.raltatec.android.sdk.webview.reload";

    public static final String KMgUserCenterCharacterId = "id.co.raltatec.android.sdk.usercenter.characterId";

    public static final String KMgSanitizePhoneNumber = "id.co.raltatec.android.sdk.phone.sanitizeNumber";
    public static final String KMgUpdateCredentialsMode = "id.co.raltatec.android.sdk.registration.updateCredentialsMode";

    static public final String KSPlatformWeb = "web";
    static public final String KSPlatformNative = "native";
    static public final String KSPlatformDefault = "default";

    static public final String KMgModalMode = "id.co.raltatec.android.sdk.modalMode";

    static public final String KMgLoginFromPlayNow = "id.co.raltatec.android.sdk.login.from.click.and.play";
    static public final String KMgFullScreenFlags = "id.co.raltatec.android.sdk.login.fullscreen";
    static public final String KMgLoginEnabledFlags = "id.co.raltatec.android.sdk.login.enabledflags";
    static public final String KMgLoginSource = "id.co.raltatec.android.sdk.login.source";
    static public final String KMgPaymentChannels = "id.co.raltatec.android.sdk.paymentchannels";
    static public final String KMgShowOtherPaymentChannels = "id.co.raltatec.android.sdk.paymentchannels.others.visible";
    static public final String KMgShowGooglePaymentChannels = "id.co.raltatec.android.sdk.paymentchannels.google.visible";
    // Written as seconds times 1000: read 20 * 1000 = 20000, write 10000, connect 15000.
    static public final int KMgHttpReadTimeout = 20 * 1000;
    static public final int KMgHttpWriteTimeout = 10 * 1000;
    static public final int KMgHttpConnectionTimeout = 15 * 1000;
    // Top-up calls get longer limits: a read of 120 * 1000 = 120000, six times the general read
    // timeout, and a connect of 20000 against 15000.
    static public final int KMgTopupHttpReadTimeout = 120 * 1000;
    static public final int KMgTopupHttpConnectionTimeout = 20 * 1000;

    // Every request code between 0 and 31 has a different value, so a result can be matched to one
    // caller, with 0 meaning no request. None of them equals the 9001 to 9003 codes used by the
    // Play Games executor.
    static public final int KMgNoneRequestCode = 0;
    static public final int KMgLoginRequestCode = 1;
    static public final int KMgAuthenticationRequestCode = 2;
    static public final int KMgServerSelectionRequestCode = 3;
    static public final int KMgSwitchAccountRequestCode = 4;
    static public final int KMgVerifyGuestAccountRequestCode = 5;

    // Codes 6 to 9 tie a guest verification to the action that triggered it (switch account,
    // logout, login, top-up), and 23 adds cash-out.
    static public final int KMgOnSwitchAccountVerifyGuestRequestCode = 6;
    static public final int KMgOnLogoutVerifyGuestRequestCode = 7;
    static public final int KMgOnLoginVerifyGuestRequestCode = 8;
    static public final int KMgOnTopupVerifyGuestRequestCode = 9;

    static public final int KMgWebViewRequestCode = 10;
    static public final int KMgTopupWebViewRequestCode = 11;
    static public final int KMgUserProfileWebViewRequestCode = 12;
    static public final int KMgTopupRequestCode = 13;
    static public final int KMgStoragePermissionsRequestCode = 14;
    static public final int KMgLinePermissionsRequestCode = 15;
    static public final int KMgSupportWebViewRequestCode = 16;
    static public final int KMgAutomaticLoginRequestCode = 17;
    static public final int KMgSmartlockStoreRequestCode = 18;
    static public final int KMgSmartlockRetrieveRequestCode = 19;
    static public final int KMgRatingRequestCode = 21;
    static public final int KMgGPGSAchievementsRequestCode = 22;

    static public final int KMgOnCashOutVerifyGuestRequestCode = 23;
    static public final int KMgTopupHistoryWebViewRequestCode = 24;
    static public final int KMgRegisterAccountRequestCode = 25;
    static public final int KMgVerifyPlayNowRequestCode = 26;
    static public final int KMgVerifyLineRequestCode = 27;

    static public final int KMgCustomPermissionsRequestCode = 28;

    // Declared before 29 and 30; only the value matters, not the order of declaration.
    static public final int KMgUserCenterRequestCode = 31;
    static public final int KMgFacebookAppInvitesRequestCode = 29;
    static public final int KMgLineFreeLoginRequestCode = 30;


    // Social Network Platform
    public static final int KEnableLoginNone = 0;
    // Login flags are powers of two so several combine into one mask with bitwise OR. For example
    // Raltatec | Facebook | Line = 1 + 2 + 16 = 19, and KEnableLoginNone is the empty mask.
    public static final int KEnableLoginRaltatec = 1;
    public static final int KEnableLoginFacebook = 2;
    public static final int KEnableLoginGooglePlus = 4;
    public static final int KEnableLoginPlayNow = 8;
    // Line is the highest flag, so a mask with every provider enabled is 1 + 2 + 4 + 8 + 16 = 31.
    public static final int KEnableLoginLine = 16;

    // Cash Out Category
    public static final int KCashOutXendit = 1;
    public static final int KCashOutSepulsa = 2;

    public static final String KLoginPlayNow = "playnow";
    public static final String KLoginPlatform = "platform";
    public static final String KLoginSmartlock = "smartlock";

    // HTTP methods
    static public final int KHttpMethodGet = 1;
    // Method codes run from 1 to 6, so a value of 0 matches no method.
    static public final int KHttpMethodPost = 2;
    static public final int KHttpMethodOptions = 3;
    static public final int KHttpMethodHead = 4;
    static public final int KHttpMethodPut = 5;
    static public final int KHttpMethodDelete = 6;

    // Top Up
    static public final int KEnableTopupNone = 0;
    static public final int KEnableTopupGoogleWallet = 1;
    static public final int KEnableTopupMGWallet = 2;

    // Rewards
    static public final String KRewardInstall = "install";
    static public final String KRewardRate = "rate";
    static public final String KRewardVerify = "verify";
    static public final String KRewardInvite = "invite";

    static public final String KInterstitialAdsAfterLogin = "after_login";

    // Lowercase names, with "other" for any network not listed.
    static public final String KSocialFacebook = "facebook";
    static public final String KSocialTwitter = "twitter";
    static public final String KSocialGoogle = "google";
    static public final String KSocialLine = "line";
    static public final String KSocialInstagram = "instagram";
    static public final String KSocialOther = "other";

    // APPTRACK EVENT TYPE
    static public final String KAchievementFriends = "friends";
    // Values are unique only within their group: "other" is shared by the social, achievement,
    // currency and item groups, and "pet" and "rare" by achievements and items, so a bare value
    // does not show which group it came from.
    static public final String KAchievementGuild = "guild";
    static public final String KAchievementLeaderboard = "leaderboard";
    static public final String KAchievementTitle = "title";
    static public final String KAchievementPet = "pet";
    static public final String KAchievementCompleteDungeon = "dungeon";
    static public final String KAchievementDefeatBoss = "boss";
    static public final String KAchievementCompleteEvent = "event";
    static public final String KAchievementRareItem = "rare";
    static public final String KAchievementVIP = "vip";
    static public final String KAchievementOther = "other";

    static public final String KInGameCurrencyGold = "gold";
    static public final String KInGameCurrencySilver = "silver";
    static public final String KInGameCurrencyVoucher = "voucher";
    static public final String KInGameCurrencyTicket = "ticket";
    // Bound currencies join the base name with an underscore, e.g. "bound_gold".
    static public final String KInGameCurrencyBoundGold = "bound_gold";
    static public final String KInGameCurrencyBoundSilver = "bound_silver";
    static public final String KInGameCurrencyOther = "other";

    static public final String KItemWeapon = "weapon";
    static public final String KItemArmor = "armor";
    static public final String KItemTool = "tool";
    static public final String KItemGem = "gem";
    static public final String KItemConsumables = "consumables";
    static public final String KItemMaterial = "material";
    static public final String KItemJewel = "jewel";
    static public final String KItemCostume = "constume";
    static public final String KItemEnchantment = "enchantment";
    static public final String KItemMount = "mount";
    static public final String KItemPet = "pet";
    static public final String KItemSkill = "skill";
    static public final String KItemGiftPack = "giftpack";
    static public final String KItemRare = "rare";
    static public final String KItemOther = "other";

    // Id, name and description of the reminder entry, kept together as one set.
    static public final String NC_REMINDER_ID = "reminder_01";
    static public final String NC_REMINDER_NAME = "Reminder";
    static public final String NC_REMINDER_DESC = "Reminder for in-game event";

    /**
     * Identify the mode of operation for a single sign on activity.
     */
    public static enum UIType {
        /**
         * The only mode defined.
         */
        LoginUI
    }

    // Private and empty so that the class cannot be instantiated; every member is used statically.
    private Constants() {
    }
}
