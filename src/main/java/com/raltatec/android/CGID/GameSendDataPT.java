/*
 * Device fields are read once, in static initializers. SendGameStart stores the handler that the
 * other public entry points post to, so it must run before them. Every builder reloads
 * STARTNETBASIC from SystemUtils.getJson("initdata"), joins its key=value pairs with keys in
 * alphabetical order, adds a sign, and logs the result. Several request-path constants hold the
 * same file name.
 */
package com.raltatec.android.CGID;

import android.os.Message;
import android.util.Log;

/**
 * The public entry points store their values and post a NewGameHandler code (HANDLER_SENDLOGIN,
 * HANDLER_SENDENTERGAME or HANDLER_SendErrorData). The matching "2" methods build the signed
 * parameter string from those values and the device fields.
 */
public class GameSendDataPT {

	/**
	 * This default is overwritten by each builder, so it matters only before the first build.
	 */
	public static String STARTNETBASIC = "http://res.game.example:3010/";
	public static final String STARTNETWORK = "collect_init";//游戏开始网络请求
	public static final String LOGINNETWORK = "collect_login_register";//登录网络请求
	public static final String ENTERGAMENETWORK = "collect_enter_game";//进入游戏网络请求
	public static final String LVCHANGENETWORK = "push_equipment_info.php";//等级变化请求
	public static final String COPYCHANGENETWORK = "push_equipment_info.php";//关卡变化请求
	public static final String ERRORNETWORK = "collect_error_msg";//错误信息请求
	public static final String RECHANGENETWORK = "push_equipment_info.php";//充值请求
	public static final String POWERCHANGENETWORK = "push_equipment_info.php";//体力变化请求
	public static final String USERACTIONNETWORK = "push_equipment_info.php";//用户操作请求
	public static final String SATFFCHANGENETWORK = "push_equipment_info.php";//角色道具变化请求
	public static final String QUITNETWORK = "push_equipment_info.php";//退出游戏请求


	public static final String GAMELANGUAGE = "CN";//游戏语言

	/**
	 * These values are computed when the class loads, so timestamp stays fixed and every string
	 * built in this process carries the same one.
	 */
	public static String udid = SystemUtils.getAndroidID();
	public static String deviceModel = SystemUtils.getPhoneModel();
	public static String deviceCPU = SystemUtils.getDeviceCPU();
	public static String accountNumber = SystemUtils.getNativePhoneNumber();
	public static String androidVersion = SystemUtils.getSystemVersion();
	public static String channelname = "raltatec";
	public static String ipaddress = SystemUtils.getIP();
	public static String deviceMemory = SystemUtils.getAvailMemory();
	public static String timestamp = SystemUtils.getTimestamp();
	public static String wifiname = SystemUtils.getWifiName();
	public static String androidid = SystemUtils.getDeviceID();



	/**
	 * The public entry points store their arguments here for the builders to read. They stay empty
	 * until set, so the enter-game and error strings carry an empty rid and server if
	 * SendEnterGame has not run.
	 */
	public static String playerUid = "";
	public static String serverId = "";
	public static String playerId = "";
	public static String errorSource = "";
	public static String errorText = "";

	/**
	 * Null until SendGameStart runs. SendLogin, SendEnterGame and GameErrorData throw a
	 * NullPointerException if called before it.
	 */
	public static NewGameHandler mainHandler = null;

	public static void SendGameStart(NewGameHandler handler)
	{
		STARTNETBASIC = SystemUtils.getJson("initdata");
		mainHandler = handler;


		String params =  "androidid=" +androidid+ "&channel=" + channelname + "&cpu=" + deviceCPU
				+ "&device_id=" +udid + "&device_model=" + deviceModel + "&ip=" + ipaddress+"&memory=" + deviceMemory
				+"&mobile=" + accountNumber + "&platform=android"+"&sys_version=" + androidVersion +"&timestamp="+timestamp
				+"&wifiname=" + wifiname;

		// The sign is md5 of the unsigned string only, and it is appended as the last pair.
		// Changing any value, or the order of the pairs, changes the sign.
		String signedParams=params+"&sign="+SystemUtils.md5(params);
		Log.d("http----","http----    SendGameStart   "+signedParams);
	}

    public static void SendLogin(String uid)
    {
		// The uid is stored before posting, so the builder reads the new value when it runs.
		playerUid = uid;
        Message msg = new Message();
        msg.what = NewGameHandler.HANDLER_SENDLOGIN;
        mainHandler.sendMessage(msg);
    }
	public static void SendLogin2()
	{
		STARTNETBASIC = SystemUtils.getJson("initdata");


		String params =  "androidid=" +androidid+ "&channel=" + channelname + "&cpu=" + deviceCPU
				+ "&device_id=" +udid + "&device_model=" + deviceModel + "&ip=" + ipaddress+"&memory=" + deviceMemory
				+"&mobile=" + accountNumber + "&platform=android"+"&sys_version=" + androidVersion +"&timestamp="+timestamp
				+"&uid=" +playerUid +"&wifiname=" + wifiname;

		String signedParams=params+"&sign="+SystemUtils.md5(params);
		Log.d("http----","http----    SendLogin    "+signedParams);
	}


	public static void SendEnterGame(String serid,String roleId)
	{
		serverId = serid;
		playerId = roleId;
		Message msg = new Message();
		msg.what = NewGameHandler.HANDLER_SENDENTERGAME;
		mainHandler.sendMessage(msg);
	}
	public static void SendEnterGame2()
	{
		STARTNETBASIC = SystemUtils.getJson("initdata");


		// rid and server sit between platform and sys_version so the keys stay in alphabetical
		// order.
		String params =  "androidid=" +androidid+ "&channel=" + channelname + "&cpu=" + deviceCPU
				+ "&device_id=" +udid + "&device_model=" + deviceModel + "&ip=" + ipaddress+"&memory=" + deviceMemory
				+"&mobile=" + accountNumber + "&platform=android&rid="+ playerId+"&server=" +serverId+"&sys_version=" + androidVersion
				+"&timestamp="+timestamp +"&uid=" +playerUid +"&wifiname=" + wifiname;

		String signedParams=params+"&sign="+SystemUtils.md5(params);
		Log.d("http----","http----    SendEnterGame     "+signedParams);
	}

	public static void SenduserLevelChange(String lvBef,String lvAfter,String getLvMethod)
	{//用户等级变化

	}

	public static void SendcopyLevelChange(String lvNum,final String copyResult)
	{//关卡等级变化


	}

	public static void SendRecharge(String rechangeType,String money,String rcOrder)
	{//充值

	}

	public static void SendPowerChange(String powerBf,String powerAf)
	{//体力变化

	}

	public static void SendUserAction(String sysId,String actId,String params)
	{//用户操作

	}

	public static void SendSatffChange(String sysId, String actId, String pay, String obtain)
	{//角色道具变化

	}

	public static void SendQuit()
	{//用户退出游戏




	}

    /**
     * Stores the error source and text, then posts HANDLER_SendErrorData.
     */
    public static void GameErrorData(String errorform,String errstring)
    {
		errorSource =errorform;
		errorText = errstring;
        Message msg = new Message();
        msg.what = NewGameHandler.HANDLER_SendErrorData;
        mainHandler.sendMessage(msg);
    }
	public static void GameErrorData2()
	{


		STARTNETBASIC = SystemUtils.getJson("initdata");

		// msg and type are placed in alphabetical order too. msg holds errorText and type holds
		// errorSource.
		String params =  "androidid=" +androidid+ "&channel=" + channelname + "&cpu=" + deviceCPU
				+ "&device_id=" +udid + "&device_model=" + deviceModel + "&ip=" + ipaddress+"&memory=" + deviceMemory
				+"&mobile=" + accountNumber +"&msg="+errorText + "&platform=android&rid="+ playerId+"&server=" +serverId+"&sys_version=" + androidVersion
				+"&timestamp="+timestamp  +"&type="+errorSource+"&uid=" +playerUid +"&wifiname=" + wifiname;

		String signedParams=params+"&sign="+SystemUtils.md5(params);
		Log.d("http----","http----    HANDLER_SendErrorData     "+signedParams);


	}

}
