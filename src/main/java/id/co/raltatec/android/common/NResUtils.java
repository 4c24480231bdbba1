/*
 * Finds a resource id by reflection: it scans the public nested classes of the given R class for
 * one whose simple name equals the type, such as "string", then reads the named static int field.
 * The helpers below only fix that type.
 */
package id.co.raltatec.android.common;

/**
 * Resource ids by name from a given R class; 0 when absent.
 */
public class NResUtils {

    public static int getResourceId(Class<?> aRClass, String aType, String aName) {
        try {
            for (Class<?> inner : aRClass.getClasses()) {
                if (inner.getSimpleName().equals(aType)) {
                    // Returns at the first class with that name; a missing field throws
                    // NoSuchFieldException, which is caught below and gives 0.
                    return inner.getField(aName).getInt(null);
                }
            }
        } catch (Exception e) {
            NLog.d("NResUtils", "No " + aType + " resource " + aName);
        }
        // Also 0 when no nested class matches, and in that case nothing is logged.
        return 0;
    }

    public static int getId(Class<?> aRClass, String aName) {
        return getResourceId(aRClass, "id", aName);
    }

    public static int getLayoutId(Class<?> aRClass, String aName) {
        return getResourceId(aRClass, "layout", aName);
    }

    public static int getDrawableId(Class<?> aRClass, String aName) {
        return getResourceId(aRClass, "drawable", aName);
    }

    public static int getStringId(Class<?> aRClass, String aName) {
        return getResourceId(aRClass, "string", aName);
    }

    public static int getColorId(Class<?> aRClass, String aName) {
        return getResourceId(aRClass, "color", aName);
    }
}
