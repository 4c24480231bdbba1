/*
 * Resolves resource IDs by name against this SDK's own R class. Each method forwards to an
 * NResUtils helper with that class fixed, so callers pass only the name.
 */
package id.co.raltatec.android.sdk.common;

import android.content.Context;

import id.co.raltatec.android.common.NResUtils;
import id.co.raltatec.android.sdk.R;

public class ViewUtil extends NResUtils {

    /**
     * Because the class is fixed here, every name is resolved among this SDK module's resources.
     */
    private static final Class<?> KResourceClass = R.class;

    public static int getId(String aIdName) {
        return getId(KResourceClass, aIdName);
    }

    public static int getLayoutId(Context context, String aViewName) {
        return getLayoutId(KResourceClass, aViewName);
    }

    public static int getDrawableId(String aImageName) {
        return getDrawableId(KResourceClass, aImageName);
    }

    /**
     * Animations and raw files have no dedicated helper, so they use the generic getResourceId
     * with the resource type given as a string.
     */
    public static int getAnimId(String aAnimName) {
        return getResourceId(KResourceClass, "anim", aAnimName);
    }

    public static int getRawId(String aAudioName) {
        return getResourceId(KResourceClass, "raw", aAudioName);
    }

    public static int getStringId(String aStringName) {
        return getStringId(KResourceClass, aStringName);
    }
    public static int getColorId(String aColorName) {
        return getColorId(KResourceClass, aColorName);
    }

}
