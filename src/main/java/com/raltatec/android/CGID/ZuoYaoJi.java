/*
 * Hosts the Cocos2d-x game and holds its start until storage permissions are granted. onCreate
 * builds the shared NewGameHandler and calls permissionCheck, which shows a one-time explanation
 * dialog and then runs checkPermission. checkPermission, onRequestPermissionsResult, the dialog
 * buttons and the return from app settings call one another until read and write storage both
 * count as granted. At that point initSuccess starts the SDK, checks the expansion file and hands
 * mainHandler to GameSendDataPT and CommonSDK_Utils. If a permission was missing at first, the
 * game restarts instead. Lifecycle callbacks and onActivityResult forward to CommonSDK_Utils and
 * the SDK.
 */
package com.raltatec.android.CGID;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.Helpers;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.core.model.SMember;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ZuoYaoJi extends Cocos2dxActivity {
    public static String TAG="  QTYM --->  ";
    public static String APP_ID = "YOUR_APP_ID";
    public static String APP_KEY = "YOUR_APP_KEY";
    /**
     * xAPKS copies this value when the class is initialized, so this declaration sets the version
     * in the expected expansion file name. Later assignments to this field, such as the one in
     * obbCheck, do not change what expansionFilesDelivered looks for.
     */
    private static int mainVersionCode = 53;
    /**
     * Expected size in bytes of the main expansion file. expansionFilesDelivered passes it to
     * Helpers.doesFileExist, so a file of any other length counts as missing.
     */
    private static long fileLength = 226974911L;
    /**
     * Replaced on each onCreate, and initSuccess passes this same instance on to GameSendDataPT
     * and CommonSDK_Utils.
     */
    public static NewGameHandler mainHandler = null;
    /**
     * Must be declared after mainVersionCode and fileLength, because static fields are initialized
     * in text order. Placed above them, this entry would be built with 0 and 0L.
     */
    private static final XAPKFile[] xAPKS = {
            new XAPKFile(true, ZuoYaoJi.mainVersionCode, ZuoYaoJi.fileLength),
    };
    /**
     * Request codes for ActivityCompat.requestPermissions. onRequestPermissionsResult switches on
     * exactly these two and ignores any other code.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_STORAGE =  1000;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE =  1001;
    /**
     * Set to this in onCreate. showPermissionDialog casts it back to Activity to request a
     * permission, so it must hold an Activity.
     */
    public Context context;
    public boolean permissionCheckSuccess = false;

    /**
     * Describes one expected expansion file: whether it is the main file rather than a patch, the
     * version in its name and its exact byte size.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainHandler = new NewGameHandler(this);
        context = this;
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        Log.d(TAG, "StartActivityGame 4");
        AndroidUtils.gActivity = this;
        // This call must stay last. When both permissions are already granted, it reaches
        // initSuccess before onCreate returns, and initSuccess passes on the mainHandler created
        // above.
        permissionCheck();
    }

    /**
     * Runs at most once per activity instance, guarded by isGameEntered in checkPermission, and
     * only when the permissions were granted at launch. The SDK is created before the game start
     * is sent. A missing or wrong-sized expansion file only shows a long toast, and startup
     * continues anyway.
     */
    public void initSuccess()
    {
    	RaltatecAndroidSdk.getInstance(this).onCreate(this);
    	if (!obbCheck()) {
            Toast.makeText(this, "The local file is incomplete. Please go to Google store to download it again.", Toast.LENGTH_LONG).show();
        }
    	GameSendDataPT.SendGameStart(mainHandler);
        CommonSDK_Utils.init(this, mainHandler);
	}

    public void buglyReportSetting(final Context con) {
    }

    private String getProcessName(final int pID) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pID + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (final Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (final IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    private void xiaoMIPushSetting() {
    }

    private boolean shouldInit() {
        return false;
    }

    /**
     * Every key event, including a back press that reaches ClickBackButton, still goes to super,
     * so the default key handling also runs.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN //当触发点击事件时 也就是行为该方法触发两次，这里只实现了一次的处理
                && event.getRepeatCount() == 0) { //当按下的是Back键时且没有重复
            CommonSDK_Utils.ClickBackButton();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * onStart and onResume call super first and then notify CommonSDK_Utils and the SDK.
     * onActivateApp here pairs with onDeactivateApp in onStop, which notifies both before calling
     * super.
     */
    @Override
    protected void onStart() {
        super.onStart();
        CommonSDK_Utils.SDKonStart();
        RaltatecAndroidSdk.getInstance(this).events().onStart(this);
        RaltatecAndroidSdk.getInstance(this).events().onActivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonSDK_Utils.SDKonResume();
        RaltatecAndroidSdk.getInstance(this).events().onResume(this, "ZuoYaoJi");
    }

    @Override
    protected void onPause() {
        super.onPause();
        CommonSDK_Utils.SDKonPause();
        RaltatecAndroidSdk.getInstance(this).events().onPause(this);
    }

    @Override
    protected void onStop() { // 主动杀死app调用先onStop再调用onDestroy
        CommonSDK_Utils.SDKonStop();
        RaltatecAndroidSdk.getInstance(this).events().onStop(this);
        RaltatecAndroidSdk.getInstance(this).events().onDeactivateApp(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        RaltatecAndroidSdk.getInstance(this).events().onSaveInstanceState(this, outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        RaltatecAndroidSdk.getInstance(this).events().onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        RaltatecAndroidSdk.getInstance(this).events().onNewIntent(this, intent);
    }

    /**
     * CommonSDK_Utils is torn down before the process kills itself, since nothing after
     * killProcess on its own pid can be relied on to run. The next launch then starts in a fresh
     * process with every static field, such as mainHandler, reset.
     */
    @Override
    protected void onDestroy() {
        CommonSDK_Utils.SDKdestory();
        Process.killProcess(Process.myPid());
        super.onDestroy();
    }

    /**
     * Checks the login code first, then the top-up code, then the settings return. Whichever
     * branch runs, the SDK's own onActivityResult is called at the end with the same arguments.
     */
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
        super.onActivityResult(aRequestCode, aResultCode, aIntent);
        // The numeric member id is passed to LoginCB as a string, and the token is kept out of the
        // log.
        if (aRequestCode == Constants.KMgLoginRequestCode && aResultCode == RESULT_OK) {
            SMember m = RaltatecAndroidSdk.IntentToMember(aIntent);
            if (m != null) {
                Log.d(CommonSDK_Utils.TAG, "member id: " + m.getId());
                NLog.d(CommonSDK_Utils.TAG, "member username: " + m.getUsername());
                NLog.d(CommonSDK_Utils.TAG, "member fullname: " + m.getFullname());
                NLog.d(CommonSDK_Utils.TAG, "member mg_token: <hidden>");
                NLog.d(CommonSDK_Utils.TAG, "member login_source: " + m.getLoginSource());
                CommonSDK_Utils.LoginCB(m.getUsername(), m.getToken(), m.getId() + "", "");
            }else
            {
                //loginfailed
                NLog.d(CommonSDK_Utils.TAG, "Member is null");
            }

        } else {
            if (aRequestCode == Constants.KMgLoginRequestCode && aResultCode == RESULT_CANCELED) {
                NLog.d(CommonSDK_Utils.TAG, "Operation is cancelled relogin");
            }
            // A top-up success only logs the extras, with the two amounts defaulting to 0 if
            // absent. Any other result clears the loading state.
            if (aRequestCode == Constants.KMgTopupRequestCode) {
                NLog.d(CommonSDK_Utils.TAG, "Coming from topup()");
                if (aResultCode == RESULT_OK) {
                    if (aIntent != null) {
                        String sku = aIntent.getStringExtra(Constants.KMgTopupSku);
                        String otherParam = aIntent.getStringExtra(Constants.KMgTopupOtherParam);
                        int value = aIntent.getIntExtra(Constants.KMgTopupPointAmount, 0);
                        int inGameValue = aIntent.getIntExtra(Constants.KMgTopupInGameValue, 0);
                        NLog.d(CommonSDK_Utils.TAG, "sku: " + sku);
                        NLog.d(CommonSDK_Utils.TAG, "otherParam: " + otherParam);
                        NLog.d(CommonSDK_Utils.TAG, "value: " + value);
                        NLog.d(CommonSDK_Utils.TAG, "inGameValue: " + inGameValue);
                    }
                } else {
                    CommonSDK_Utils.CancelLoading();
                }
            } else if (aRequestCode == settingsRequestCode) { //跳转设置界面，再调回来时，该调用方法。
                Log.d(TAG, TAG + "授权成功回来！");
                checkPermission();
            }
        }
        RaltatecAndroidSdk.getInstance(this).onActivityResult(aRequestCode, aResultCode, aIntent);
    }

    /**
     * True only when every entry in xAPKS is present with its exact size. initSuccess uses it only
     * to decide whether to show the re-download toast.
     */
    public boolean obbCheck() {
        //判断obb文件是否存在
        boolean delivered = true;
        mainVersionCode = 53;//版本号，
        Log.d("mainVersionCode", mainVersionCode + "");
        if (!expansionFilesDelivered()) {
            Log.d("判断obb文件是否存在", "不存在，去下载");
            delivered = false;
        }else{
            Log.d("判断obb文件是否存在", "存在");
            delivered = true;
        }
        return delivered;
    }

    /**
     * Stops at the first file that is missing or has the wrong size, and an empty array would
     * count as delivered. For the single entry in xAPKS, Helpers.getExpansionAPKFileName builds a
     * name of the form main.53.<package name>.obb.
     */
    boolean expansionFilesDelivered() {
        for (final XAPKFile xf : xAPKS) {
            final String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
            Log.d("obb文件是否存在", fileName);
            Log.d("obb文件是否存在 大小", xf.mFileSize + "");
            if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)) {
                return false;
            }
        }
        return true;
    }

    //检测该应用的权限申请情况
    public boolean permissionCheck() {
        //先判断该SharedPreferences有没有，没有的话主动申请权限
        SharedPreferences settings = getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        boolean isFirstOpen = settings.getBoolean("isfirstOpenApp", true);
        if (isFirstOpen) {  //第一次申请应用权限
            Log.d(TAG, TAG + "permissionCheck: first dialog");
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("isfirstOpenApp", false);
            editor.commit();
            showFirstPermissionAllow();

        } else {  //依次检测读写权限
            Log.d(TAG, TAG + "permissionCheck: second come in");
            checkPermission();

        }
        return true;
    }

    /**
     * readState and writeState mean a permission has been seen as granted. Once both are true,
     * checkPermission treats storage as granted without asking the system again.
     */
    boolean readState = true;
    boolean writeState = false;
    boolean isGameEntered = false;//是否已经进入游戏
    /**
     * Stays true only if the first checkPermission call finds everything granted. Any missing
     * permission clears it, and the success reached afterwards ends in AndroidUtils.RestartGame
     * rather than initSuccess.
     */
    boolean isFirstAllAllow = true;  //首次进入游戏判断。

    /**
     * These record that a system request has already been made for a permission. If a later check
     * then gets no rationale from the system, the user has refused for good, and the dialog
     * leading to app settings is shown instead of a new request.
     */
    boolean readRequested = false;
    boolean writeRequested = false;

    /**
     * The dialog is not cancelable, so the OK button is the only way out, and it continues with
     * checkPermission.
     */
    public void showFirstPermissionAllow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(R.string.permission_first_title);
        builder.setCancelable(false);
        builder.setMessage(R.string.permission_first_content);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, TAG + "first 权限提示 ");
                checkPermission();

            }
        });
        builder.show();
    }

    /**
     * With isAlwaysRefused set, the positive button opens this app's details screen in system
     * settings. Otherwise it asks the system for the one permission under the given request code.
     * Refusing does not end the flow: checkPermission runs again, finds the permission still
     * missing and opens this dialog once more. The game cannot start until the permission is
     * granted.
     */
    public void showPermissionDialog(final String permission, final int requestCode, final boolean isAlwaysRefused) {
        Log.d(TAG,TAG+ "showPermissionDialog isalwarRF:"+isAlwaysRefused);
        // A non-null permissionDialogBuilder means a permission dialog is already showing, so no
        // second one is stacked. Both buttons reset it to null.
        if(permissionDialogBuilder == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setTitle(R.string.permission_first_title);
            builder.setCancelable(false);
            builder.setMessage(R.string.permission_request_content);
            builder.setNegativeButton( "拒绝", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    permissionDialogBuilder=null;
                    Log.d(TAG,TAG+ "showPermissionDialog 拒绝");
                    checkPermission();
                }
            });
            builder.setPositiveButton("去允许", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    permissionDialogBuilder=null;
                    if(isAlwaysRefused){
                        final Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        final Uri uri = Uri.fromParts("package", SystemUtils.getPackageName(),null);
                        intent.setData(uri);
                        // settingsRequestCode must equal the code tested in onActivityResult, or
                        // the permission recheck never runs.
                        startActivityForResult(intent,settingsRequestCode);  //requestcode需要跟onActivityResult中的对应
                    }else{
                        Log.d(TAG,TAG+ "showPermissionDialog 请求权限");
                        // Only the MY_PERMISSIONS_REQUEST_* codes are handled in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions((Activity)context,new String[]{permission},
                                requestCode);
                    }

                    Log.d(TAG,TAG+ "showPermissionDialog 允许");
                }
            });
            builder.show();
            permissionDialogBuilder=builder;
        }

    }


    AlertDialog.Builder permissionDialogBuilder = null;

    /**
     * Storage counts as granted when the system reports both permissions granted, or when
     * readState and writeState are both true; && binds tighter than ||, so these are two separate
     * ways in. Otherwise the read permission is handled first, the write permission only once
     * readState is true, and each call asks for at most one. Example: at first launch with write
     * storage denied, readState is already true, so the write branch makes a system request.
     * Allowing it sets writeState in onRequestPermissionsResult and the next call succeeds.
     * Because isFirstAllAllow was cleared on the way, the game restarts.
     */
    public void checkPermission()
    {
        Log.d(TAG, TAG + "checkPermission: come in");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                || readState && writeState) {
            // isGameEntered makes initSuccess or the restart run at most once, however many times
            // checkPermission is re-entered.
            if(isGameEntered==false) {
                {
                    if (isFirstAllAllow) {
                        Log.d(TAG, TAG + "启动的时候权限已经全部允许了");
                        initSuccess();
                    } else {
                        Log.d(TAG, TAG + "授权完成，重启游戏");
                        AndroidUtils.gActivity = this;
                        AndroidUtils.RestartGame();
                    }
                }

            }
            isGameEntered = true;  //已经获取到权限，之后无需再调用权限

        } else {
            isFirstAllAllow = false;
            Log.d(TAG, TAG + " checkPermission: permission errpr");
            if (!readState) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, TAG + "user has the permission already! 11111111111");
                    readState = true;
                    // The recursion re-evaluates with readState now true and cannot come back
                    // here, since this branch only runs while readState is false.
                    checkPermission();
                } else {
                    Log.i(TAG, TAG + "==request the permission==44444444444");
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Log.i(TAG, TAG + "==request the permission==44444444444 show a explan READ_EXTERNAL_STORAGE");
                        showPermissionDialog(Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_READ_STORAGE,false);
                        // Marked as requested before the user taps the dialog. A later check
                        // without a rationale therefore goes to the settings dialog rather than a
                        // new system request.
                        readRequested = true;
                    } else {
                        Log.i(TAG, TAG + "==request the permission==44444444444 request permission");
                        // shouldShowRequestPermissionRationale is false both before the first
                        // request and after the user chose not to be asked again. readRequested
                        // tells these two cases apart, and in the second case only the settings
                        // screen can grant the permission.
                        if (readRequested == false) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_READ_STORAGE);
                            readRequested = true;
                        }else
                        {
                            showPermissionDialog(Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_READ_STORAGE,true);
                        }

                    }
                }
            } else if (!writeState) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, TAG + "user has the permission already!555555555555");
                    writeState = true;
                    // Re-evaluates the same way as for the read permission. This branch is reached
                    // only with readState true, so the next call takes the granted branch.
                    checkPermission();
                } else {
                    Log.i(TAG, TAG + "user do not have this permission!6666666666666");
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Log.i(TAG, TAG + "user do not have this permission!6666666666666 show a explan 请开启WRITE_EXTERNAL_STORAGE权限");
                        showPermissionDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_WRITE_STORAGE,false);
                        writeRequested = true;
                    } else {
                        Log.i(TAG, TAG + "user do not have this permission!6666666666666 request permission");
                        // This follows the same rule as readRequested, applied to the write
                        // permission.
                        if (writeRequested == false) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                            writeRequested = true;
                        }else
                        {
                            showPermissionDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_WRITE_STORAGE,true);
                        }
                    }
                }
            }
        }
    }



    public void requestPermission() {

    }
    /**
     * Used both to open the app settings screen in showPermissionDialog and to recognise its
     * return in onActivityResult.
     */
    int settingsRequestCode=11111;

    /**
     * Every result, granted or not, runs checkPermission again. A denial leaves the flags
     * unchanged, so that call finds the permission still missing and, with the matching Requested
     * flag already set, shows a dialog. Request codes other than the two storage codes are
     * ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first result is read, since each request asks for one permission. An empty
            // result, from a cancelled request, counts as a denial.
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, TAG + "onRequestPermissionsResult: permission allowed 11");
                    readState = true;
                } else {
                    Log.d(TAG, TAG + "onRequestPermissionsResult: permission denied");
                }
                checkPermission(); //再次开启check
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, TAG + "onRequestPermissionsResult: permission allowed 12");
                    writeState = true;
                }
                checkPermission();//再次开启check
                break;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {  //创建multidex添加函数。
        super.attachBaseContext(newBase);
        MultiDex.install( this );
    }
}
