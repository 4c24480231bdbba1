package id.co.raltatec.android.analytics;

/**
 * Events the SDK logs; each channel maps them to its own names.
 */
public enum TEvent {
    KActivateApp, KDeactivateApp, KCompleteRegistration, KCompleteVerification, KAddPaymentInfo, KAddToCart,
    KAddToWishList, KInitPaymentCheckout, KPurchase, KView, KSearch, KShare, KRate, KBook, KCompleteTutorial,
    KAchieveLevel, KUnlockAchievement, KConsumeCredits, KLogin, KReengage, KUpdateStart, KUpdate, KGameStart,
    KCharacterCreation, KMissionStart, KMissionComplete, KCashOut, KInvite, KInvited, KUserSession, KPlayerStats,
    KPushOpen, KPushReceive, KPushIgnore;

    /** The event of that name, or null for a name that is not an event. */
    public static TEvent fromString(String aName) {
        for (TEvent e : values()) {
            if (e.name().equals(aName)) return e;
        }
        return null;
    }
}
