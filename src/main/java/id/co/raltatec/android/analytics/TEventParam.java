package id.co.raltatec.android.analytics;

/**
 * Event parameter keys; each channel maps them to its own names.
 */
public enum TEventParam {
    KCurrency, KRegistrationMethod, KLoginMethod, KType, KId, KName, KDescription, KCategory, KSearchString,
    KSuccess, KMaxRating, KPaymentInfoAvailable, KNumItems, KPrice, KValue, KRate, KLevel, KOldVersion,
    KNewVersion, KMedium, KAction, KTimestamp;

    /** The parameter of that name, or null for any other key. */
    public static TEventParam fromString(String aName) {
        for (TEventParam p : values()) {
            if (p.name().equals(aName)) return p;
        }
        return null;
    }
}
