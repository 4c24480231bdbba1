/*
 * Receives numbered messages on the thread whose Looper it was created on and turns each into one
 * call on CommonSDK_Utils, GameSendDataPT or a toast. ZuoYaoJi.onCreate builds it on the main
 * thread, so senders elsewhere can post a Message with a code from the constants below. For the
 * pay, user info and dialog codes, the sender also puts the matching payload object in msg.obj.
 * The three nested classes are plain holders for those payloads, and handleMessage unpacks their
 * fields in order into the target call. The activity is held only weakly, so a waiting toast does
 * not keep a finished activity alive.
 */
package com.raltatec.android.CGID;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class NewGameHandler extends Handler {
	/**
	 * Codes 1 to 4 forward account and payment requests to CommonSDK_Utils. All codes here must
	 * stay distinct, since handleMessage picks its case by msg.what alone.
	 */
	public static final int HANDLER_LOGIN = 1;
	public static final int HANDLER_PAY = 2;
	public static final int HANDLER_USERINFO = 3;
	public static final int HANDLER_CHANGEUSER = 4;

    public static final int HANDLER_DIALOG = 10;

	/**
	 * Codes from 101 upward form the data-sending group. Any msg.what without a case in
	 * handleMessage is dropped with no log line.
	 */
	public static final int HANDLER_SENDLOGIN = 101;
	public static final int HANDLER_SENDENTERGAME = 102;
	public static final int HANDLER_SenduserLevelChange = 103;
	public static final int HANDLER_SendcopyLevelChange = 104;
	public static final int HANDLER_SendPowerChange = 105;
	public static final int HANDLER_SendUserAction = 106;
	public static final int HANDLER_SendSatffChange = 107;
	public static final int HANDLER_SendErrorData = 108;
	
    /**
     * Messages can wait in the queue after the activity finishes, and a weak reference lets the
     * activity be collected meanwhile. showDialog checks for null before using it.
     */
    private WeakReference<ZuoYaoJi> mActivity;
	
    public NewGameHandler(ZuoYaoJi activity) {
    	mActivity = new WeakReference<ZuoYaoJi>(activity);
    }
    
    /**
     * Messages run one at a time on the handler's looper thread, so calls made through this
     * handler never overlap. Each payload cast assumes the sender paired the code with its class:
     * PAY carries a PayMessage, USERINFO a UserInfoMessage and DIALOG a DialogMessage. A different
     * class throws ClassCastException, and a null obj fails at the first field read.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
        	case HANDLER_LOGIN:
        		Log.d("handleMessage", "handleMessage--------------login");
        		CommonSDK_Utils.Login2();
        		break;
            case HANDLER_PAY:
                Log.d("handleMessage", "handleMessage--------------pay");
                PayMessage pay=(PayMessage)msg.obj;
                // The twelve fields are passed by position, so their order must match
                // RechargeAllData2's parameters. Ten of them are Strings, so a swapped pair still
                // compiles.
                CommonSDK_Utils.RechargeAllData2(pay.orderId,pay.payAmount,pay.goodsName,pay.goodsDesc,pay.coin,pay.goodsId,pay.param1,pay.param2,pay.param3,pay.param4,pay.param5,pay.param6);
                break; 
        	case HANDLER_USERINFO:
        		Log.d("handleMessage", "handleMessage--------------userinfo");
        		UserInfoMessage userInfo=(UserInfoMessage)msg.obj;
        		// The same positional rule as the pay case applies here; serverId is the only int
        		// among the ten arguments.
        		CommonSDK_Utils.UserInformationAllData2(userInfo.roleId,userInfo.roleName,userInfo.roleLv,userInfo.serverId,userInfo.serverName,userInfo.vip,userInfo.gold,userInfo.ext1,userInfo.ext2,userInfo.ext3);
        		break;
        	case HANDLER_CHANGEUSER:
        		Log.d("handleMessage", "handleMessage--------------change");
        		CommonSDK_Utils.ChangeUser2();
        		break;
        	case HANDLER_DIALOG:
        		Log.d("handleMessage", "handleMessage--------------dialog");
        		showDialog(msg);
        		break;
        	case HANDLER_SENDLOGIN:
        		Log.d("handleMessage", "handleMessage--------------SendLogin");
        		GameSendDataPT.SendLogin2();
        		break;
        	case HANDLER_SENDENTERGAME:
        		Log.d("handleMessage", "handleMessage--------------SendEnterGame");
        		GameSendDataPT.SendEnterGame2();
        		break;
        	case HANDLER_SenduserLevelChange:
        		Log.d("handleMessage", "handleMessage--------------SenduserLevelChange");
        		break;        		
        	case HANDLER_SendcopyLevelChange:
        		Log.d("handleMessage", "handleMessage--------------SendcopyLevelChange");
        		break;        			
        	case HANDLER_SendPowerChange:
        		Log.d("handleMessage", "handleMessage--------------SendPowerChange");
        		break;
        	case HANDLER_SendUserAction:
        		Log.d("handleMessage", "handleMessage--------------SendUserAction");
        		break;
        	case HANDLER_SendSatffChange:
        		Log.d("handleMessage", "handleMessage--------------SendSatffChange");
        		break;
        	case HANDLER_SendErrorData:
        		Log.d("handleMessage", "handleMessage--------------GameErrorData");
        		GameSendDataPT.GameErrorData2();
        		break;
        }
    }
    
   private void showDialog(Message msg)
   {
	   ZuoYaoJi theActivity = mActivity.get();
	   if (theActivity == null) {
		   return;
	   }
	   // The toast uses the application context rather than the activity, and it shows for the
	   // short toast duration.
	   DialogMessage dialog=(DialogMessage)msg.obj;
	   Toast.makeText(theActivity.getApplicationContext(), dialog.message, Toast.LENGTH_SHORT).show();
   }
    
    /**
     * Payload for HANDLER_PAY: an order id, a float amount and ten further String fields, which
     * the constructor copies one to one.
     */
    public static class PayMessage {
    	public String orderId;
    	public float payAmount;
    	public String goodsName;
    	public String goodsDesc;
    	public String coin;
    	public String goodsId;
    	public String param1;
    	public String param2;
    	public String param3;
    	public String param4;
    	public String param5;
    	public String param6;
    	public PayMessage(String orderId,float payAmount,String goodsName,String goodsDesc,String coin,String goodsId,String param1,String param2,String param3,String param4,String param5,String param6)
    	{
    		this.orderId=orderId;
    		this.payAmount=payAmount;
    		this.goodsName=goodsName;
    		this.goodsDesc=goodsDesc;
    		this.coin=coin;
    		this.goodsId=goodsId;
    		this.param1=param1;
    		this.param2=param2;
    		this.param3=param3;
    		this.param4=param4;
    		this.param5=param5;
    		this.param6=param6;
    	}
	}
    
    /**
     * Payload for HANDLER_USERINFO. Level, VIP and gold travel as Strings, while serverId is an
     * int.
     */
    public static class UserInfoMessage {
    	public String roleId;
    	public String roleName;
    	public String roleLv;
    	public int    serverId;
    	public String serverName;
    	public String vip;
    	public String gold;
    	public String ext1;
    	public String ext2;
    	public String ext3;
    	public UserInfoMessage(String roleId,String roleName,String roleLv,int serverId,String serverName,String vip,String gold,String ext1,String ext2,String ext3)
    	{
    		this.roleId=roleId;
    		this.roleName=roleName;
    		this.roleLv=roleLv;
    		this.serverId=serverId;
    		this.serverName=serverName;
    		this.vip=vip;
    		this.gold=gold;
    		this.ext1=ext1;
    		this.ext2=ext2;
    		this.ext3=ext3;
    	}

    }
    
    /**
     * Payload for HANDLER_DIALOG that holds the toast text.
     */
    public static class DialogMessage
    {
    	public String message;
    	public DialogMessage(String message) {
    		this.message=message;
    	}
    }
}
