/*
 * Reads this app's manifest meta-data through PackageManager and converts it to strings, ints,
 * longs and booleans. Every getter goes through get, which asks the package manager for the Bundle
 * again on each call, so nothing is cached. A missing package, a manifest without meta-data or an
 * absent key all give null from get, which the typed getters turn into null, their default, or
 * false.
 */
package id.co.raltatec.android.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Static getters for the application's manifest meta-data.
 */
public class ManifestReader {

    /**
     * Null when the package manager can't find this package; info.metaData is itself null when the
     * manifest declares no meta-data, and get checks for that.
     */
    private static Bundle metaData(Context aContext) {
        try {
            ApplicationInfo info = aContext.getPackageManager().getApplicationInfo(
                    aContext.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static Object get(Context aContext, String aKey) {
        Bundle data = metaData(aContext);
        return data == null ? null : data.get(aKey);
    }

    /**
     * Any stored type is turned into text with String.valueOf, so an integer meta-data value of 5
     * gives "5".
     */
    public static String getString(Context aContext, String aKey) {
        Object value = get(aContext, aKey);
        return value == null ? null : String.valueOf(value);
    }

    public static String getString(Context aContext, String aKey, String aDefault) {
        String value = getString(aContext, aKey);
        return value == null ? aDefault : value;
    }

    /**
     * Numbers are cut to int by intValue, so a float 2.7 gives 2; other values are trimmed and
     * parsed, so " 42 " gives 42, while "4x" gives null rather than throwing.
     */
    public static Integer getInt(Context aContext, String aKey) {
        Object value = get(aContext, aKey);
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value == null ? null : Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int getInt(Context aContext, String aKey, int aDefault) {
        Integer value = getInt(aContext, aKey);
        return value == null ? aDefault : value;
    }

    /**
     * Same rules as getInt, but kept as a long, so values past the int range survive.
     */
    public static Long getLong(Context aContext, String aKey) {
        Object value = get(aContext, aKey);
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value == null ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * An absent key gives false, not null; a non-Boolean value is parsed from its text, so only
     * "true" in any letter case gives true, and "yes" or 1 give false.
     */
    public static Boolean getBoolean(Context aContext, String aKey) {
        Object value = get(aContext, aKey);
        if (value == null) return false;
        return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim());
    }

    public static boolean getBoolean(Context aContext, String aKey, boolean aDefault) {
        // The default is used only when the key is absent, not when the value fails to parse; the
        // meta-data is read twice.
        return get(aContext, aKey) == null ? aDefault : getBoolean(aContext, aKey);
    }
}
