/*
 * Connects game-side calls to the Raltatec SDK. Most public entry points only post a
 * NewGameHandler message code to mainHandler. Their "2" counterparts make the SDK calls, and the
 * results go back to Lua as code strings passed to AndroidUtils.excuteLuaCode. All state is
 * static: login and new-role flags, the last role snapshot, and a level baseline used to detect
 * level-ups. init has to run first, because the posting methods use mainHandler and every SDK call
 * passes ACTIVITY.
 */
package com.raltatec.android.CGID;

import android.app.Activity;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.core.manager.AuthenticationManagerListener;
import id.co.raltatec.android.sdk.core.model.SMember;

public class CommonSDK_Utils {
	/**
	 * Set in init. Until then it is null, so Login, ChangeUser, UserInformationAllData and
	 * RechargeAllData throw a NullPointerException.
	 */
	public static NewGameHandler mainHandler;
	public static Activity ACTIVITY;
	public static String accountno;

	public static boolean isLogin = false;
	public static boolean isInited = false;
	public static boolean submitted = false;

	public static String TAG="cocos2d-x yn----";
	/**
	 * authenticateLogin and isAuthenSuccess share these three fields. authenResult starts at 0 and
	 * becomes 1 on the first authenticateLogin after the flag clears.
	 */
	static boolean isAuthenClicked=false;
	static  int authenResult=0;
	static int  serverID=0;
	public static boolean isNewRole = false;

	//角色信息
	public static String roleIds ="";
	public static String roleNames = "";
	public static String roleLvs = "";
	public static String serverIds = "";
	public static String serverNames = "";
	public static String vips = "";
	public static String golds = "";
	public static String ext1s = "";
	public static String ext2s = "";
	public static String ext3s = "";
	/**
	 * UserInformationAllData2 uses this pair for level-ups: currentRoleLV is the level just
	 * reported, and beforeRoleLV is the last level sent to the SDK.
	 */
	public static int beforeRoleLV = 0;
	public static int currentRoleLV = 0;
	//支付信息
	public static String orderid = "";
	public static float currencyAmount = 0;
	/**
	 * SDKdataSumit stores these at update start (subtype 1) and sends them back on update finish
	 * (subtype 0), because the finish call carries its own numbers that are not used.
	 */
	public static String updateStart = "";
	public static String updateEnd = "";

	public static void init(Activity activity, NewGameHandler handler) {
		Log.d(TAG, TAG + "init");
		mainHandler = handler;
		ACTIVITY = activity;
		initCPInfo();
	}
	
	public static void initCPInfo() {
		Log.d(TAG, TAG + "initCPInfo");
		isInited = true;
	}

	public static boolean getIsinit() {
		Log.d(TAG, TAG + "isInited = " + isInited);
		return isInited;
	}

	/**
	 * Only posts HANDLER_LOGIN to mainHandler. The SDK call itself is in Login2.
	 */
	public static void Login() {

		Log.d(TAG, TAG + "Login1");
		Message msg = new Message();
		msg.what = NewGameHandler.HANDLER_LOGIN;
		mainHandler.sendMessage(msg);

	}

	/**
	 * The new-role, submitted and authentication flags are cleared before authenticate, so the
	 * first role report after this login goes down the setServerInfo path. If authentication
	 * fails, the SDK's own login screen opens instead of retrying authenticate.
	 */
	public static void Login2() {

		isNewRole = false;
		submitted = false;
		isAuthenClicked = false;
		Log.d(TAG, TAG + "Login2");
		RaltatecAndroidSdk.getInstance(ACTIVITY).authenticate(new AuthenticationManagerListener() {
			@Override
			public void onAuthenticated(TError aError, String aMessage, SMember aMember) {

				Log.d(TAG, TAG + "onAuthenticated - into");
				if(aError== TError.KErrNone) {
					Log.d(TAG, TAG + "onAuthenticated Uid:" + aMember.getId() + " Uname:" + aMember.getUsername()  );
					// Argument mapping: the username goes in as uid, the token as uuid and the
					// numeric id as ucid, with an empty change-data flag.
					LoginCB(aMember.getUsername(), aMember.getToken(), aMember.getId() + "", "");
				}
				else{
					Log.d(TAG, TAG + "onAuthenticated fail reLogin");
					RaltatecAndroidSdk.getInstance(ACTIVITY).login();
				}

			}
		});
	}

	/**
	 * Builds a single Lua statement that calls uc:LoginCB with five quoted strings. The Android
	 * release version is placed fourth, ahead of ischageData. Every value goes through escapeLua
	 * so a quote inside a value cannot end its Lua string literal.
	 */
	public static void LoginCB(String uid, String uuid, String ucid,
							   String ischageData) {
		Log.d(TAG, TAG + "loginCB");
		AndroidUtils.excuteLuaCode(
				String.format("local uc=require'adpat_code.sdk.AndroidSDK_common';uc:LoginCB(\"%s\",\"%s\",\"%s\",\"%s\",\"%s\");"
						, escapeLua(uid), escapeLua(uuid), escapeLua(ucid), escapeLua(Build.VERSION.RELEASE), escapeLua(ischageData)));
	}

	/**
	 * A null input becomes the text "null" through String.valueOf. Backslash, double quote and
	 * single quote get a backslash in front. Control characters and DEL become Lua three-digit
	 * decimal escapes; for example, newline (10) becomes \010. The 16 extra capacity leaves room
	 * for the added escapes.
	 */
	private static String escapeLua(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '"' || c == '\'') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x7f) {
				sb.append(String.format("\\%03d", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public static void BtnChannelLogin() {
		Log.d(TAG, TAG + "BtnChannelLogin");
		Login();
	}


	public static void loginAccountSuc(String uid) {

		Log.d(TAG, TAG + "loginAccountSuc uid："+uid +" acconno"+accountno);

	}

	public static void LoginToken(String tokenorudid) {
	}

	public static void ChangeUser() {

		Log.d(TAG, TAG + "ChangeUser");
		Message msg = new Message();
		msg.what = NewGameHandler.HANDLER_CHANGEUSER;
		mainHandler.sendMessage(msg);
	}

	public static void ChangeUser2() {
		Log.d(TAG, TAG + "ChangeUser2");
		RaltatecAndroidSdk.getInstance(ACTIVITY).login();
	}

	/**
	 * Sends response type 999911 to the Lua UI queue and clears the session flags. Unlike
	 * loginOutStatusRest, it leaves accountno unchanged.
	 */
	public static void Logout() {
		AndroidUtils.excuteLuaCode("local uiqueue=require'uiqueue';uiqueue.setresponsetoui({type=999911});");
		isLogin = false;
		isNewRole = false;
		submitted = false;
		Log.d(TAG, TAG + "Logout");
	}

	public static void loginOutStatusRest() {
		Log.d(TAG, TAG + "loginOutStatusRest");
		accountno = "";
		isLogin = false;
		submitted = false;
	}

	/**
	 * serverid must be numeric, or parseInt throws. While isAuthenClicked is set, further calls only
	 * update serverID.
	 */
	public static void authenticateLogin(String serverid)
	{
		Log.d(TAG, TAG + "authenticateLogin");
		serverID=Integer.parseInt(serverid);
		if(!isAuthenClicked)
		{
			isAuthenClicked=true;
            authenResult=1;//认证成功
		}
	}
/**
 * Reading the result clears isAuthenClicked, so the next authenticateLogin takes the branch again.
 */
public static int isAuthenSuccess()
{
	Log.d(TAG, TAG + "isAuthenSuccess");
	isAuthenClicked=false;
	return authenResult;
}

	public static void openUserCenter()
	{
		Log.d(TAG, TAG + "openUserCenter");
		RaltatecAndroidSdk.getInstance(ACTIVITY).displayUserCenter();
	}

	/**
	 * Only sets the flag. The next UserInformationAllData2 consumes it and reports the creation.
	 */
	public static void CreateRole(String rolename) {
		Log.d(TAG, TAG + "CreateRole");
		isNewRole = true ;
	}

	public static void UserInformationAllData(String roleId,
											  String roleName, String roleLv, int serverId,
											  String serverName, String vip, String gold,
											  String ext1, String ext2, String ext3)
	{
		Log.d(TAG, TAG + "UserInformationAllData");

		/*引擎角色信息返回*/

		Message msg = new Message();
		msg.what = NewGameHandler.HANDLER_USERINFO;
		msg.obj = new NewGameHandler.UserInfoMessage(roleId,
				roleName, roleLv, serverId, serverName, vip, gold,
				ext1, ext2, ext3);
		mainHandler.sendMessage(msg);
	}

	/**
	 * All values are cached as strings first, so they are updated even if parsing fails later.
	 * roleLv must be an integer or parseInt throws. There are three outcomes: a flagged new role
	 * reports creation and level 1; the first report after login calls setServerInfo and records
	 * the baseline; later reports send onAchieveLevel only when the level went up. Example:
	 * baseline 10, report 12 sends an event for 12 and moves the baseline to 12; a second report
	 * of 12 sends nothing.
	 */
	public static void UserInformationAllData2(String roleId,
											  String roleName, String roleLv, int serverId,
											  String serverName, String vip, String gold,
											  String ext1, String ext2, String ext3) {
		Log.d(TAG, TAG + "UserInformationAllData2");


		roleNames = roleName;
		roleIds = roleId;
		roleLvs = roleLv;
		serverNames = serverName;
		serverIds = serverId+"";
		vips = vip;
		golds = gold;
		ext1s = ext1;
		ext2s = ext2;
		ext3s = ext3;



		currentRoleLV = Integer.parseInt(roleLv);
		if (isNewRole == true) {
			isNewRole = false;
			// This branch leaves submitted false, so the role's next report still calls
			// setServerInfo and records the baseline.
			RaltatecAndroidSdk.getInstance(ACTIVITY).events().onCharacterCreation("1", roleName);
			RaltatecAndroidSdk.getInstance(ACTIVITY).events().onAchieveLevel(1);
		} else {
			if (submitted == false) {
				submitted = true;
				// vip must parse as a long here.
				RaltatecAndroidSdk.getInstance(ACTIVITY).setServerInfo(serverId, roleId, roleName, Long.parseLong(roleLv), Long.parseLong(vip));
				beforeRoleLV = currentRoleLV;
			} else {
				if (currentRoleLV > beforeRoleLV) {
					RaltatecAndroidSdk.getInstance(ACTIVITY).events().onAchieveLevel(currentRoleLV);
					beforeRoleLV = currentRoleLV;
				}
			}
		}

		isLogin = false;
	}

	public static void RechargeAllData(String isorderno, float paymentprices,
									   String productname, String description, String coin,
									   String currency, String ishightline, String extind1,
									   String extind2, String extind3, String extind4,
									   String roleid)
	{

		Log.d(TAG, TAG + "RechargeAllData Pay orderid:"+isorderno+" payamount:"+paymentprices+" goodsName:"+productname +" goodsDesc"+description);

		Message msg = new Message();
		msg.what = NewGameHandler.HANDLER_PAY;
		msg.obj = new NewGameHandler.PayMessage(isorderno, paymentprices,
				productname, description, coin, currency, ishightline,
				extind1, extind2, extind3, extind4, roleid);
		mainHandler.sendMessage(msg);
	}

	/**
	 * The float price is cast to int, which truncates it: 9.99 is sent as 9. The level passed is
	 * currentRoleLV from the last role report, which is 0 if no report has arrived yet.
	 */
	public static void RechargeAllData2(String isorderno, float paymentprices,
									   String productname, String description, String coin,
									   String currency, String ishightline, String extind1,
									   String extind2, String extind3, String extind4,
									   String roleid) {

		Log.d(TAG, TAG + "RechargeAllData2 Pay orderid:" + isorderno + " payamount:" + paymentprices + " goodsName:" + productname + " goodIds" + currency);
		RaltatecAndroidSdk.getInstance(ACTIVITY).purchase(currentRoleLV, currency,(int)paymentprices, currency);
	}
	/**
	 * Sends Lua response type 116 with cancel set, which ends the waiting state on the UI side.
	 */
	public static void CancelLoading(){
		Log.d(TAG, TAG + "CancelLoading");
		AndroidUtils.excuteLuaCode("local uiqueue=require'uiqueue';uiqueue.setresponsetoui({type=116,cancel = true});");
	}
	public static void PostGift(String giftcode)
	{
		Log.d(TAG, TAG + "PostGift");


	}




	public static void SDKonStart()
	{
		Log.d(TAG, TAG + "SDKonStart");

	}


	public  static void SDKdestory()
	{
		Log.d(TAG, TAG + "SDKdestory");
	}

	public static void SDKonResume()
	{
		Log.d(TAG, TAG + "SDKonResume");
	}

	public static void SDKonPause()
	{
		Log.d(TAG, TAG + "SDKonPause");
	}


	public static void SDKonStop()
	{
		Log.d(TAG, TAG + "SDKonStop");


	}
	/**
	 * subtype must be numeric or parseInt throws. Values other than 1, 0 and 86 are logged and
	 * ignored. The finish branch sends the saved start values, not the arguments passed to it.
	 */
	public  static void  SDKdataSumit(String subtype ,   String  startnum,   String  endnum)
	{

		Log.d(TAG, TAG + "SDKdataSumit:" + subtype +"  " + startnum + "   " +endnum);
		int subtypes = Integer.parseInt(subtype);
		if(subtypes==1)
		{
			updateStart = startnum;
			updateEnd = endnum;
			Log.d(TAG, TAG + "   热更开始："+startnum+"   "+endnum);
			RaltatecAndroidSdk.getInstance(ACTIVITY).events().onUpdateStart(startnum, endnum, "ota");
		}
		else if(subtypes==0)
		{
			Log.d(TAG, TAG + "   热更结束："+updateStart +"  "+updateEnd);
			RaltatecAndroidSdk.getInstance(ACTIVITY).events().onUpdateFinish(updateStart, updateEnd, "ota");
		}
		else if (subtypes == 86)
		{
			Log.d(TAG, TAG + "   新手引导结束");
            RaltatecAndroidSdk.getInstance(ACTIVITY).events().onCompleteTutorial();
		}

	}


	public static void ClickBackButton()
	{

		Log.d(TAG, TAG + "ClickBackButton");

		AndroidUtils.excuteLuaCode("local mg=require'adpat_code.sdk.SDKfunction_ui';mg:backButtonCallBack();");
	}


	/**
	 * Finishes only the activity. AndroidUtils.SystemExit kills the whole process instead.
	 */
	public static void exitGame()
	{
		Log.d(TAG, TAG + "exitGame");
		ACTIVITY.finish();
	}

    /**
     * Both strings are parsed as int. Any exception, including a parse failure, is caught silently
     * and no top-up event is sent. The currency code is always "IDR".
     */
    public static void onTopUpYN(String goldnum,String prices)
    {
		Log.d(TAG, TAG + "onTopUpYN goldnum:"+goldnum+" prices:"+prices);
		try{
			RaltatecAndroidSdk.getInstance(ACTIVITY).events()
					.onTopup(Integer.parseInt(goldnum), Integer.parseInt(prices), "IDR");
		}catch (Exception e){
		}
    }
}
