// Stand-in for the cocos2d-x engine's Cocos2dxHelper (the engine is not rebuilt here): Lua chunks handed to
// the engine are logged and kept, in order, in LUA_CALLS for a run or a test to read.
package org.cocos2dx.lib;

import android.os.Build;

import id.co.raltatec.android.common.NLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxHelper {
    private static final String KTag = "Cocos2dxHelper";

    public static final List<String> LUA_CALLS = Collections.synchronizedList(new ArrayList<String>());

    public static void excuteLuaCode(String aLuaCode) {
        LUA_CALLS.add(aLuaCode);
        NLog.i(KTag, "lua: " + aLuaCode);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
