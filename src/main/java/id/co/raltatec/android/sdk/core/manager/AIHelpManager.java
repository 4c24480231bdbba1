/*
 * Keeps one shared manager that starts the ELvaChatServiceSdk chat SDK with an app ID, domain and
 * key loaded from SharedPreferencesManager, unless the stored status is 0. While the SDK starts, a
 * connecting dialog is shown, and the SDK's init callback marks the manager ready and hides the
 * dialog. The three show methods open a screen at once when the manager is ready; before that they
 * store the request, and the callback replays it one second later. The ready flag and the pending
 * request are the state shared by callers, the init callback and the timer thread.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;

import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;

import java.util.Timer;
import java.util.TimerTask;

public class AIHelpManager {
    private static final String KTag = "MGSDK." + AIHelpManager.class.getSimpleName();
    private static AIHelpManager mInstance;
    private Activity mActivity;
    /**
     * Written by the init callback outside the instance lock; volatile makes that write visible to
     * the synchronized show methods.
     */
    private volatile boolean mIsAIHelpReady = false;
    /**
     * Set only by onInitFailed, and read by getInstance to decide whether to build a fresh
     * instance.
     */
    private boolean mInitFailed = false;
    private String mUsername;
    private String mUserId;
    private String mServerId;
    /**
     * Codes for the pending request held in mCurrentWaitingFor. Only one request is held, so a
     * later call overwrites both the code and the arguments of an earlier one.
     */
    private int LIVE_CHAT = 1;
    private int LIVE_OI = 2;
    private int LIVE_VIP = 3;
    private int mCurrentWaitingFor = 0;

    private AIHelpManager(Activity aActivity)
    {
        mActivity = aActivity;

        // With status 0 no init runs and nothing sets mIsAIHelpReady, so the show methods only
        // store their request.
        int aiHelpStatus = SharedPreferencesManager.getInstance(mActivity).loadAIHelpStatus();
        if(aiHelpStatus==0) {
            NLog.d(KTag, "AIHelp is disabled. skip initialization");
        } else {
            try {
                String appId = SharedPreferencesManager.getInstance(mActivity).loadAIHelpAppId();
                String appDomain = SharedPreferencesManager.getInstance(mActivity).loadAIHelpDomain();
                String appKey = SharedPreferencesManager.getInstance(mActivity).loadAIHelpAppKey();
                NLog.d(KTag, "appId=" + appId);
                NLog.d(KTag, "appDomain=" + appDomain);

                // The callback is registered before init is called, so it is already in place when
                // initialization completes.
                ELvaChatServiceSdk.setOnInitializedCallback(new ELvaChatServiceSdk.OnInitializationCallback() {
                    @Override
                    public void onInitialized() {
                        NLog.d(KTag, "AIHelp elva Initialization Done!");
                        mIsAIHelpReady = true;

                        NLog.d(KTag, "task hiding loading dialog");
                        SdkUtils.hideLoadingDialog(mActivity);

                        // One second later the dialog is hidden again on the Timer's background
                        // thread. That thread then replays the pending request; a value of 0 means
                        // none was made. The Timer's thread ends after this one run.
                        final Timer timer = new Timer();
                        TimerTask hideDialog = new TimerTask() {
                            @Override
                            public void run() {
                                NLog.d(KTag, "task hiding loading dialog");
                                SdkUtils.hideLoadingDialog(mActivity);
                                // Takes the same monitor as the show methods, so a request cannot
                                // be stored while it is being replayed. The replayed call sees the
                                // ready flag set and opens the screen directly; the monitor is
                                // reentrant, so calling it from inside this block does not block.
                                synchronized (AIHelpManager.this) {
                                    if (mCurrentWaitingFor == LIVE_CHAT) {
                                        doShowAIChat(mUsername, mUserId, mServerId);
                                    } else if (mCurrentWaitingFor == LIVE_OI) {
                                        doShowOperationInterface(mUsername, mUserId, mServerId);
                                    } else if (mCurrentWaitingFor == LIVE_VIP) {
                                        // A VIP request stores and replays only the username and
                                        // server id.
                                        doShowVIPChat(mUsername, mServerId);
                                    }
                                }
                                timer.cancel();
                            }
                        };
                        timer.schedule(hideDialog, 1000);
                    }
                });

                // The dialog is shown before init starts, so the hide call in the callback has a
                // dialog to close.
                SdkUtils.showConnectingToPlatformDialog(mActivity, false);
                ELvaChatServiceSdk.init(mActivity, appKey, appDomain, appId);
                ELvaChatServiceSdk.setName(ManifestData.getGameName(mActivity));
            }catch(Exception e)
            {
                NLog.e(KTag, "invalid init params : " + e.getLocalizedMessage());
                onInitFailed();
            }catch(Error e)
            {
                // Error is caught as well as Exception, so a linkage error raised by the chat SDK
                // also goes through onInitFailed.
                NLog.e(KTag, "invalid init params : " + e.getLocalizedMessage());
                onInitFailed();
            }
        }
    }

    /**
     * Hides the connecting dialog and tells the user; the next getInstance tries init again.
     */
    private void onInitFailed() {
        mInitFailed = true;
        SdkUtils.hideLoadingDialog(mActivity);
        SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain), false);
    }

    /**
     * The activity of the latest call is kept. A failed init is tried again with a new instance.
     * This method has no locking.
     */
    public static AIHelpManager getInstance(Activity aActivity) {
        // Example: the first call, with activity A, builds an instance; if its init throws,
        // mInitFailed is true, and the next call, with activity B, builds a new instance and runs
        // init again.
        if(mInstance == null || mInstance.mInitFailed)
        {
            mInstance = new AIHelpManager(aActivity);
        }
        // The field is replaced even when the instance is reused, and the callback and timer read
        // it only when they run, so their dialogs use the latest activity.
        mInstance.mActivity = aActivity;
        return mInstance;
    }

    /**
     * When the manager is ready, the call goes straight to the SDK; otherwise the arguments are
     * stored for the init callback's timer to replay.
     */
    public synchronized void doShowAIChat(String aUsername, String aMemberId, String aServerId) {
        NLog.d(KTag, "doShowAIChat()");
        if(mIsAIHelpReady) {
            ELvaChatServiceSdk.showElva(aUsername, aMemberId, aServerId, "0");
        } else {
            mUsername = aUsername;
            mUserId = aMemberId;
            mServerId = aServerId;

            mCurrentWaitingFor = LIVE_CHAT;
        }
    }

    public synchronized void doShowOperationInterface(String aUsername, String aMemberId, String aServerId) {
        NLog.d(KTag, "doShowAIChat()");
        if(mIsAIHelpReady) {
            ELvaChatServiceSdk.showElvaOP(aUsername, aMemberId, aServerId, "0");
        } else {
            mUsername = aUsername;
            mUserId = aMemberId;
            mServerId = aServerId;

            mCurrentWaitingFor = LIVE_OI;
        }
    }

    public synchronized void doShowVIPChat(String aUsername, String aServerId) {
        NLog.d(KTag, "doShowAIChat()");
        if(mIsAIHelpReady) {
            ELvaChatServiceSdk.showConversation(aUsername, aServerId);
        } else {
            mUsername = aUsername;
            mServerId = aServerId;

            mCurrentWaitingFor = LIVE_VIP;
        }
    }
}
