/*
 * Static device queries for the game. Identity and version come from SystemUtils. SIM state and
 * phone type are turned into short text labels through TelephonyManager. Total memory is read from
 * /proc/meminfo, and the other methods return the cache path and write to the clipboard.
 * ZuoYaoJi.getContext() supplies the context used here.
 */
package com.raltatec.android.CGID;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MobileUtils {
    
    public static String getOpenUDID() {
		return SystemUtils.getAndroidID();
	}

    /**
     * Each SIM state listed maps to a fixed label. Any state not listed returns "default".
     */
    public static String SimState()
    {
        String status;
        TelephonyManager tm = (TelephonyManager) ZuoYaoJi.getContext().getSystemService(Context.TELEPHONY_SERVICE);  
        switch(tm.getSimState()){  
        case TelephonyManager.SIM_STATE_ABSENT:status="noSIM";  
           break;
  
        case TelephonyManager.SIM_STATE_UNKNOWN:status="unknown";  
           break;
  
        case TelephonyManager.SIM_STATE_NETWORK_LOCKED: status="lock_by_NETWORK";
	           break;
  
        case TelephonyManager.SIM_STATE_PIN_REQUIRED:status="lock_by_PIN";  
           break;
  
        case TelephonyManager.SIM_STATE_PUK_REQUIRED:status="lock_by_PUK";  
           break;
  
        case TelephonyManager.SIM_STATE_READY:status="ready";  
           break;
        default:status="default";
        }
        return status;
    }

    /**
     * Any phone type not listed returns "default".
     */
    public static String PhoneType()
    {
        String status;
        TelephonyManager tm = (TelephonyManager) ZuoYaoJi.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        switch (tm.getPhoneType())
        {
            case TelephonyManager.PHONE_TYPE_NONE:status = "NONE";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:status = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:status = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:status = "SIP";
                break;
            default:status = "default";
        }
        return status;
    }
    
    
    /**
     * Reads only the first line of /proc/meminfo and splits it on whitespace. Example: "MemTotal:
     * 3882748 kB" splits into ["MemTotal:", "3882748", "kB"], and fields[1] gives "3882748", in
     * kB. An IOException returns "0". Each field is logged with the whole first line as the log
     * tag.
     */
    public static String getTotalMemory() {  
		String memInfoPath = "/proc/meminfo";
		String firstLine="";    
		long totalKb = 0;
        try {
        	FileReader fr = new FileReader(memInfoPath);
            BufferedReader reader = new BufferedReader(fr, 8192);
            firstLine=reader.readLine();
                 
            String[] fields = firstLine.split("\\s+");  
            for (String field : fields) {  
                Log.i(firstLine, field + "\t");  
            }  
            totalKb=Integer.parseInt(fields[1]);
            reader.close();  
          
        } catch (IOException e) {  
        }  
        return totalKb+"";  
    }  
    
    public static final String getWritablePath() {
    	Context context = ZuoYaoJi.getContext();

        Cocos2dxHelper.getDeviceModel();
        // Returns the app's private cache directory, not external storage.
        return context.getCacheDir().getPath();
    }

    public static void setStringToPasteBoard(String text)
	{
        Log.d("setStringToPasteBoard","= " + text);

        Context context = ZuoYaoJi.getContext();
		// Looper.prepare throws if the calling thread already has a Looper, so it runs only on a
		// thread that has none.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		ClipboardManager clip = (ClipboardManager) (context.getSystemService(Context.CLIPBOARD_SERVICE)); // 获取剪贴板管理器：
        clip.setText(text);
	}
    
    //增加系統版本資訊添加
    public static String getSystemVersion()
    {
    	return SystemUtils.getSystemVersion();
    }
    

}
