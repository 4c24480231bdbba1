package com.raltatec.android.CGID;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

import id.co.raltatec.android.common.NCryptoUtils;
import id.co.raltatec.android.common.NNetUtils;

/**
 * Device facts for the game's data reports, read from the running game activity. Facts that need a
 * permission the app lacks come back as "".
 */
public class SystemUtils {
	private static final String TAG = "SystemUtils";
	/** Game settings shipped in assets; getJson reads its top-level keys. */
	private static final String CONFIG_FILE = "game_config.json";

	/** Values of getNetworkSt. */
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_MOBILE = 2;

	private static Context context() {
		return ZuoYaoJi.getContext().getApplicationContext();
	}

	public static String getPackageName() {
		return context().getPackageName();
	}

	public static String getAndroidID() {
		return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The telephony device id (IMEI/MEID); newer Android keeps it from apps, then the Android ID is used. */
	public static String getDeviceID() {
		try {
			String id = ((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (id != null && !id.isEmpty()) {
				return id;
			}
		} catch (Exception e) {
			Log.d(TAG, "device id not readable: " + e);
		}
		return getAndroidID();
	}

	public static String getNativePhoneNumber() {
		try {
			String number = ((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			return number == null ? "" : number;
		} catch (Exception e) {
			Log.d(TAG, "phone number not readable: " + e);
			return "";
		}
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	public static String getDeviceCPU() {
		return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.HARDWARE;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getIP() {
		return NNetUtils.GetIpAddress();
	}

	/** Memory available to apps now, in kB (like MobileUtils.getTotalMemory). */
	public static String getAvailMemory() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		return String.valueOf(info.availMem / 1024);
	}

	/** Seconds since the epoch. */
	public static String getTimestamp() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/** SSID of the connected Wi-Fi network without its quotes, or "". */
	public static String getWifiName() {
		try {
			String ssid = ((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
			return ssid == null ? "" : ssid.replace("\"", "");
		} catch (Exception e) {
			Log.d(TAG, "wifi name not readable: " + e);
			return "";
		}
	}

	/** NETWORK_NONE, NETWORK_WIFI or NETWORK_MOBILE (any other connected network counts as mobile). */
	public static int getNetworkSt() {
		NetworkInfo info = ((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
	}

	public static String md5(String text) {
		return NCryptoUtils.Md5(text);
	}

	/** The string under aKey in the assets config file, or "" when it is missing. */
	public static String getJson(String aKey) {
		try (InputStream in = context().getAssets().open(CONFIG_FILE)) {
			String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			return new JSONObject(text).optString(aKey);
		} catch (Exception e) {
			Log.e(TAG, "can't read " + CONFIG_FILE, e);
			return "";
		}
	}
}
