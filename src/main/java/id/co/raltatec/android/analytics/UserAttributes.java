/*
 * Keys for EventLogger's attribute bundles; their prefixed string form is what EventLogger checks
 * for the user id and what MainspringLogChannel strips again.
 */
package id.co.raltatec.android.analytics;

import java.util.Locale;

/**
 * User attribute keys; toString() gives "USER_ATTRIBUTES.<lower-case name>", e.g. "USER_ATTRIBUTES.level".
 */
public enum UserAttributes {
    USER_ID, USER_NAME, USER_EMAIL, USER_IS_VIP, USER_REGISTER_TIME, LOGIN_FROM, PRODUCT_ID, LEVEL, GAME_CHAR_ID,
    GAME_SERVER_ID, GAME_VIP_SERVER, APP_VERSION_CODE, APP_VERSION_NAME, ADVERTISING_ID, DEVICE_ID, CITY, COUNTRY,
    GPGS_CHURN_PROB, GPGS_HIGH_SPENDER_PROB, GPGS_SPEND_PERCENTILE, GPGS_SPEND_PROB, GPGS_SPEND_28_DAYS;

    public static final String KPrefix = "USER_ATTRIBUTES.";

    @Override
    public String toString() {
        // Locale.US keeps the lower-casing independent of the device locale; GPGS_SPEND_28_DAYS
        // gives "USER_ATTRIBUTES.gpgs_spend_28_days".
        return KPrefix + name().toLowerCase(Locale.US);
    }
}
