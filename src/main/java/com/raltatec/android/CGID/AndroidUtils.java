/*
 * Static helpers called from the game engine: run a Lua snippet through Cocos2dxHelper, end or
 * restart the app process, and read network status from SystemUtils. The MiPush methods only write
 * a log line. RestartGame reads gActivity, so gActivity has to be assigned before that call.
 */
package com.raltatec.android.CGID;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AndroidUtils {
    public static Activity gActivity = null;
    public static int networkSt=0;


	public static void excuteLuaCode(String luacode)
	{
		Cocos2dxHelper.excuteLuaCode(luacode);
	}
	
    public static void SystemExit()
	{
	    android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void MiPush_setAlias(String alias)
	{
        Log.d("mipush", "MiPushClient.setAlias "+ alias);
	}
	public static void MiPush_subscribe(String topic)
	{
        Log.d("mipush", "MiPushClient.subscribe "+ topic);
	}
	
		
	public static int NetworkSt()
	{
		return SystemUtils.getNetworkSt();
	}

    /**
     * The launch intent is started first and the process is killed after it, so the activity comes
     * back in a new process. If the kill ran first, nothing would be started.
     */
    public static void RestartGame()
    {
        Intent intent = gActivity.getPackageManager().getLaunchIntentForPackage(gActivity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        gActivity.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
