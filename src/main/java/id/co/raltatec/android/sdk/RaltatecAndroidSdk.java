/*
 * Serves as the game's single entry point into the SDK. A lazily created singleton holds the
 * current Activity, the stored session token and an inner Events object, which forwards lifecycle,
 * login, purchase and gameplay events to one EventLogger feeding several analytics channels. Most
 * public calls start an SDK activity with a request code, show a dialog fragment, or hand off to a
 * manager singleton, reading and writing user state through SharedPreferencesManager. getInstance
 * has to run before the Activity-based methods, since they dereference mActivity. onCreate then
 * sends install data, and until that succeeds, login-type calls are parked in one waiting slot and
 * replayed afterwards. The host forwards permission and activity results back through
 * onRequestPermissionsResult and onActivityResult.
 */
package id.co.raltatec.android.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import id.co.raltatec.android.analytics.EventLogger;
import id.co.raltatec.android.analytics.EventLoggerFactory;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.analytics.mainspring.MainspringLogChannel;
import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor;
import id.co.raltatec.android.gameservices.MGooglePlayGameServicesExecutorListener;
import id.co.raltatec.android.gameservices.MgPlayerStats;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.NotifyRewardListener;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.manager.AIHelpManager;
import id.co.raltatec.android.sdk.core.manager.AccountManager;
import id.co.raltatec.android.sdk.core.manager.AppInviteListener;
import id.co.raltatec.android.sdk.core.manager.AppInviteManager;
import id.co.raltatec.android.sdk.core.manager.AuthenticationManager;
import id.co.raltatec.android.sdk.core.manager.AuthenticationManagerListener;
import id.co.raltatec.android.sdk.core.manager.CashOutManager;
import id.co.raltatec.android.sdk.core.manager.InitializationManager;
import id.co.raltatec.android.sdk.core.manager.InitializationManagerListener;
import id.co.raltatec.android.sdk.core.manager.RewardManager;
import id.co.raltatec.android.sdk.core.manager.RewardManagerAdVideoListener;
import id.co.raltatec.android.sdk.core.manager.RewardManagerListener;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.manager.UpdateManager;
import id.co.raltatec.android.sdk.core.manager.UpdateManagerListener;
import id.co.raltatec.android.sdk.core.model.SAchievement;
import id.co.raltatec.android.sdk.core.model.SAchievementList;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SLeaderboard;
import id.co.raltatec.android.sdk.core.model.SLeaderboardList;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.ui.activity.RaltatecTopupActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecUserCenterActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;
import id.co.raltatec.android.sdk.ui.dialogfragment.AboutDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.ConfirmDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.RatingDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.StatusDialogFragment;
import id.co.raltatec.android.sdk.ui.listener.AuthValidationListener;
import id.co.raltatec.android.sdk.ui.listener.MgUIListener;
import id.co.raltatec.android.sdk.ui.listener.PlayerStatsCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * One object serves the whole process through mInstance. Each getInstance call rebinds it to the
 * Activity passed in, so Activity-based methods act on whichever Activity was passed last.
 */
public class RaltatecAndroidSdk {

	/**
	 * Log tag for the outer class. Events declares its own field with this name, which hides this
	 * one inside the inner class.
	 */
	private static final String KTag = "MGSDK.MGAS";
	/** The login methods offered when the caller names none. */
	private static final int KDefaultLoginFlags = Constants.KEnableLoginRaltatec | Constants.KEnableLoginFacebook | Constants.KEnableLoginPlayNow;

	/**
	 * Set by the first getInstance or getSingleInstance call that gets a non-null argument, and
	 * set back to null when init throws. getEvents reads it but never creates it.
	 */
	private static RaltatecAndroidSdk mInstance = null;
	/**
	 * Built once from the Application and kept when later init calls rebind the Activity, so the
	 * analytics logger outlives Activity changes.
	 */
	private Events mEvents = null;
	/**
	 * Replaced on every getInstance call. It stays null when only getSingleInstance has run,
	 * because initSingle never sets it.
	 */
	private Activity mActivity = null;
	/**
	 * Loaded from preferences only in init, so it holds the token that was stored when getInstance
	 * last ran. setServerInfo posts the server selection only when this is non-null.
	 */
	private String mToken = null;
	/**
	 * Set by fullScreenLogin and automaticLogin, where null overwrites an earlier listener.
	 * notifyUIReady and the automatic-login replay in onCreate read it.
	 */
	private MgUIListener mMgUIListener = null;
	/**
	 * Starts true, so calls made before onCreate launch at once. onCreate sets it false until
	 * install data succeeds. While it is false, login, automaticLogin, switchAccount and
	 * authenticate park their arguments instead of launching.
	 */
	private boolean isInitFinished = true;
	/**
	 * Only one deferred request is kept. A later deferred call overwrites the code, login flags
	 * and full-screen choice of an earlier one. KMgNoneRequestCode means nothing is waiting.
	 */
	private int mWaitingRequestCode = Constants.KMgNoneRequestCode;
	/**
	 * Read only by the authentication replay in onCreate.
	 */
	private AuthenticationManagerListener mWaitingAuthenticationListener = null;
	/**
	 * Shared by the login, automaticLogin and switchAccount deferrals; the replay passes it back
	 * to whichever of them was parked.
	 */
	private int mWaitingLoginFlags = 0;
	private boolean mWaitingIsFullScreen = false;
	/** The leaderboard to open once the sign-in that displayLeaderboards started (9003) succeeds. */
	private String mLeaderboardId = null;

	/**
	 * Private, so instances come only from the two static factories.
	 */
	private RaltatecAndroidSdk() {
	}

	/**
	 * Throws on a null Activity so the factories can catch the exception and drop the instance.
	 * Otherwise it rebinds mActivity, creates Events from the Activity's Application only if it is
	 * missing, and reloads the token.
	 */
	private void init(Activity aContext) {
		if(aContext == null) {
			throw new NullPointerException("Activity is not ready.");
		}
		mActivity = aContext;
		if(mEvents == null)
			mEvents = new Events(aContext.getApplication());
		mToken = SharedPreferencesManager.getInstance(mActivity).loadMgToken();
	}

	/**
	 * Application-only variant of init. It creates Events if absent but leaves mActivity and
	 * mToken unchanged.
	 */
	private void initSingle(Application aContext) {
		if(aContext == null) {
			throw new NullPointerException("Application is not ready.");
		}
		if(mEvents == null)
			mEvents = new Events(aContext);
	}
	
	public Events events() {
		return mEvents;
	}

	public Activity getContext() {
		return mActivity;
	}
	
	/**
	 * Static access for callers without an instance. It returns null before any factory has
	 * succeeded, or after init failed and cleared mInstance.
	 */
	public static Events getEvents() {
		return null == mInstance ? null : mInstance.mEvents;
	}

	/**
	 * The first call with a non-null Activity builds the singleton and does one-time setup: the
	 * Facebook debug flag, the log switch, push-open logging for the launch intent, a background
	 * push-token fetch, and an optional Play Games auto sign-in. Later calls only rebind the
	 * Activity and reload the token. A null Activity returns null and leaves the instance
	 * untouched.
	 */
	public static RaltatecAndroidSdk getInstance(final Activity aActivity) {
		if(aActivity != null) {
			if(mInstance == null) {
				mInstance = new RaltatecAndroidSdk();
				// ANDing the flags with FLAG_DEBUGGABLE leaves a non-zero value only when the app
				// is built debuggable; that result turns Facebook SDK debug output on or off.
				boolean isDebuggable =  0 != ( aActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE );
				FacebookSdk.setIsDebugEnabled(isDebuggable);
				FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
				// The stored log switch decides whether NLog output is on for the whole process,
				// so it is set before the first NLog.d call below.
				boolean toggle = SharedPreferencesManager.getInstance(aActivity).loadLogToggle();
				if (toggle){
					NLog.turnLogOn();
				}else{
					NLog.turnLogOff();
				}
				try {
					NLog.d(KTag, "Initializing Raltatec Android SDK");
					mInstance.init(aActivity);
					NLog.d(KTag, "Raltatec Android SDK successfully initialized. Version:  3.2.1(101)");
				}catch(Exception e) {
					NLog.e(KTag, "Failed to initialize Raltatec Android SDK.", e);
					mInstance = null;
				}

				// Logs a push open when the launch intent carries a "push" bundle. Events then
				// removes that extra, so the same intent passed again from onCreate logs nothing
				// more.
				getEvents().onPushNotificationOpen(aActivity, aActivity.getIntent());
				// Read on the calling thread before the worker starts. The manifest's Play Games
				// app id is passed to the Firebase token call as its authorizing entity, with the
				// "FCM" scope.
				final String gpgsAppId = ManifestData.getGpgsAppId(aActivity);
				// getToken does blocking work, so it runs on a plain background thread. Any
				// exception is logged and swallowed, and a null or empty token is never sent to
				// InitializationManager.
				new Thread( new Runnable() {
					@Override
					public void run() {
						try {
							//get token
							String token = FirebaseInstanceId.getInstance().getToken(gpgsAppId, "FCM");
							NLog.d("RaltatecAndroidSdk", "notification token received=" + (token != null && !token.isEmpty()));
							if (token!=null && !token.isEmpty()) {
								InitializationManager.getInstance(aActivity).doUpdatePushNotificationToken(token);
							}
						}
						catch (Exception e) {
							NLog.d(KTag, "Getting token crashed");
						}
					}
				}).start();

				//auto login gpgs
				boolean hasAutoLoginGPGS = SharedPreferencesManager.getInstance(aActivity).loadAllowAutoLoginGPGS();
				// gpgsListener stores this flag: true after a successful sign-in, false after a
				// cancel or sign-out. Other errors leave it as it was, so startup repeats the
				// user's last choice.
				if (hasAutoLoginGPGS) {
					NLog.d(KTag, "Automatic login GPGS");
					mInstance.loginGPGS();
				}
			}else {
				// Existing instance: only the Activity and token are refreshed. Push-token
				// fetching, push-open logging and auto sign-in are not repeated here.
				try {
					mInstance.init(aActivity);
				}catch(Exception e) {
					mInstance = null;
				}
			}
		}

		// Callers passing null get null even when an instance already exists.
		return aActivity != null ? mInstance : null;
	}

	/**
	 * Application-scoped factory for code that has no Activity. It does the same Facebook and log
	 * setup as getInstance, but no push handling, token thread or Play Games sign-in. When
	 * getInstance already created the singleton, this only makes sure Events exists.
	 */
	public static RaltatecAndroidSdk getSingleInstance(Application aContext) {
		if(aContext != null) {
			if(mInstance == null) {
				mInstance = new RaltatecAndroidSdk();
				boolean isDebuggable =  0 != ( aContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE );
				FacebookSdk.setIsDebugEnabled(isDebuggable);
				FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
				boolean toggle = SharedPreferencesManager.getInstance(aContext).loadLogToggle();
				if (toggle){
					NLog.turnLogOn();
				}else{
					NLog.turnLogOff();
				}
				try {
					NLog.d(KTag, "Initializing Raltatec Android SDK");
					mInstance.initSingle(aContext);
					NLog.d(KTag, "Raltatec Android SDK successfully initialized. Version:  3.2.1(101)");
				}catch(Exception e) {
					NLog.e(KTag, "Failed to initialize Raltatec Android SDK.", e);
					mInstance = null;
				}
			}else {
				try {
					mInstance.initSingle(aContext);
				}catch(Exception e) {
					mInstance = null;
				}
			}
		}

		return aContext != null ? mInstance : null;
	}

	/**
	 * Shows the connecting dialog, marks init as unfinished and sends install data. On error, a
	 * status dialog's OK calls onCreate again, so the retry repeats until a request succeeds. On
	 * success, the dialog is hidden, init is marked done, incoming invite links are handled and
	 * any parked call is replayed.
	 */
	public void onCreate(final Activity aActivity) {
		NLog.d(KTag, "onCreate() called");
		SdkUtils.showConnectingToPlatformDialog(aActivity, false);
		// Set before the request starts, so login-type calls made while it is in flight are parked
		// rather than launched against an uninitialised SDK.
		isInitFinished = false;
		InitializationManager.getInstance(aActivity).doSendInstallData(new InitializationManagerListener() {
			@Override
			public void onInitComplete(TError aError, String aMessage) {
				NLog.d(KTag, "onInitComplete - called");
				if(TError.KErrNone != aError) {
					StatusDialogFragment statusDialog = StatusDialogFragment.newInstance(aActivity, mActivity.getString(SdkUtils.lblConnectionProblem), false);
					statusDialog.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
						@Override
						public void onOK() {
							// The retry runs the whole sequence again, including a new
							// install-data request and another push-open check on the same intent.
							RaltatecAndroidSdk.this.onCreate(aActivity);
						}
					});
					statusDialog.showDialog(aActivity.getFragmentManager());
				}else {
						SdkUtils.hideLoadingDialog(aActivity);
						isInitFinished = true; //MGSDK is initialized and ready to be used.
						// Invite links are handled only after init succeeds, never on the error
						// path.
						AppInviteManager.getInstance(aActivity).doHandleAppInviteIncomingLinks();

						// mWaitingRequestCode holds the one call that was deferred while
						// isInitFinished was false. It is reset before the replay. Because
						// isInitFinished is already true by then, the replayed call launches at
						// once instead of being deferred again.
						if (mWaitingRequestCode == Constants.KMgAuthenticationRequestCode) {
							mWaitingRequestCode = Constants.KMgNoneRequestCode;
							authenticate(mWaitingAuthenticationListener);
						} else if (mWaitingRequestCode == Constants.KMgLoginRequestCode) {
							mWaitingRequestCode = Constants.KMgNoneRequestCode;
							login(Constants.KMgLoginRequestCode, mWaitingLoginFlags, mWaitingIsFullScreen);
						} else if (mWaitingRequestCode == Constants.KMgAutomaticLoginRequestCode) {
							mWaitingRequestCode = Constants.KMgNoneRequestCode;
							automaticLogin(mWaitingLoginFlags, mWaitingIsFullScreen, mMgUIListener);
						} else if (mWaitingRequestCode == Constants.KMgSwitchAccountRequestCode) {
							mWaitingRequestCode = Constants.KMgNoneRequestCode;
							switchAccount(mWaitingLoginFlags, mWaitingIsFullScreen);
						}
				}
			}
		});
		//onPushNotificationOpen
		getEvents().onPushNotificationOpen(aActivity, aActivity.getIntent());
	}

	/**
	 * Only writes a log line.
	 */
	public void onStart(final Activity aActivity) {
		NLog.d(KTag, "onStart(aActivity) called");
	}

	/**
	 * Passes no list, so on API 23 and above an empty permission array is requested under the
	 * storage request code.
	 */
	public void checkPermissions(Activity aActivity) {
		NLog.d(KTag, "checkPermissions(aActivity) called");
		checkPermissions(aActivity, null, Constants.KMgStoragePermissionsRequestCode);
	}

	/**
	 * Acts only on API 23 and above, where runtime permissions exist; below that nothing is
	 * requested and no result callback follows. aPermissions is copied into a new list, and null
	 * counts as empty.
	 */
	public void checkPermissions(Activity aActivity, List<String> aPermissions, int aRequestCode) {
		NLog.d(KTag, "checkPermissions(aActivity, aPermissions, aRequestCode) called");

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissionsList = new ArrayList<String>();

			if (aPermissions != null) {
				permissionsList.addAll(aPermissions);
			}

			String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);
			// The answer arrives in the host Activity's onRequestPermissionsResult with
			// aRequestCode, and the host passes it on to onRequestPermissionsResult below for
			// evaluation.
			ActivityCompat.requestPermissions(aActivity, permissions, aRequestCode);
		}
	}

	/**
	 * Returns true when write-storage is not granted and an explanation dialog is shown; the
	 * actual request waits for the user's OK. The "already asked" flag is saved as soon as the
	 * dialog is shown, not when the user answers.
	 */
	public boolean askingForStoragePermissions(final Activity aActivity) {
		NLog.d(KTag, "askingForStoragePermissions(aActivity) called");
		boolean isAsking = false;
		if(!SdkUtils.isPermissionGranted(aActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			NLog.d(KTag, "Asking for storage permissions");
			isAsking = true;

			StatusDialogFragment statusDialog = StatusDialogFragment.newInstance(aActivity, mActivity.getString(SdkUtils.msgAskingStoragePermissions), false);
			statusDialog.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
				@Override
				public void onOK() {
					List<String> permissions = new ArrayList<String>();
					permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					RaltatecAndroidSdk.this.checkPermissions(aActivity, permissions, Constants.KMgStoragePermissionsRequestCode);
				}
			});
			statusDialog.showDialog(aActivity.getFragmentManager());
			SharedPreferencesManager.getInstance(aActivity).saveAlreadyAskingForPermissions(true);
		}

		return isAsking;
	}

	/**
	 * Same pattern for storage and phone state. On OK, only the permissions still missing at that
	 * moment are requested, under the line request code. Unlike the storage variant, it saves no
	 * "already asked" flag.
	 */
	public boolean askingForLinePermissions(final Activity aActivity) {
		NLog.d(KTag, "askingForLinePermissions(aActivity) called");
		boolean isAsking = false;
		if(		 (    !SdkUtils.isPermissionGranted(aActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				    ||!SdkUtils.isPermissionGranted(aActivity, Manifest.permission.READ_PHONE_STATE)		) ) {
			NLog.d(KTag, "Asking for storage & phone permissions");
			isAsking = true;

			StatusDialogFragment statusDialog = StatusDialogFragment.newInstance(aActivity, mActivity.getString(SdkUtils.msgAskingPhonePermissions), false);
			statusDialog.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
				@Override
				public void onOK() {
					List<String> permissions = new ArrayList<String>();

					if(!SdkUtils.isPermissionGranted(aActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}

					if(!SdkUtils.isPermissionGranted(aActivity, Manifest.permission.READ_PHONE_STATE)) {
						permissions.add(Manifest.permission.READ_PHONE_STATE);
					}

					RaltatecAndroidSdk.this.checkPermissions(aActivity, permissions, Constants.KMgLinePermissionsRequestCode);
				}
			});
			statusDialog.showDialog(aActivity.getFragmentManager());
		}
		return isAsking;
	}

	/**
	 * Evaluates a permission answer. For the storage and line codes it returns true only if no
	 * entry was denied; at the first denial with aIsAMust, a confirm dialog showing aMessage
	 * offers the app settings screen. Example: results {GRANTED, DENIED} give false and one
	 * dialog, because the loop stops at the first denial. An empty results array gives true.
	 */
	public boolean onRequestPermissionsResult(final int aRequestCode,
											  String aPermissions[],
											  int[] aGrantResults,
											  Activity aActivity,
											  boolean aIsAMust,
											  String aMessage) {
		NLog.d(KTag, "onRequestPermissionsResult(aRequestCode=" + aRequestCode +
				"aPermissions, aGrantResults, aActivity, aIsAMust=" + aIsAMust + "aMessage=)");

		boolean areAllPermissionsGranted = false;

		// Any code other than the storage, line and custom permission codes returns false.
		if(aRequestCode == Constants.KMgStoragePermissionsRequestCode ||
		   aRequestCode == Constants.KMgLinePermissionsRequestCode		) {
			NLog.d(KTag, "KMgStoragePermissionsRequestCode()");
			areAllPermissionsGranted = true;

			for (int i = 0; i < aGrantResults.length; i++) {
				if (aGrantResults[i] == PackageManager.PERMISSION_DENIED) {
					areAllPermissionsGranted = false;

					if (aIsAMust) {
						ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(mActivity, aMessage);
						confirmDialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
							@Override
							public void onOK() {
								SdkUtils.openApplicationDetails(mActivity, aRequestCode);
							}

							@Override
							public void onCancel() {}
						});
						confirmDialog.showDialog(mActivity.getFragmentManager());
					}
					break;
				}
			}
		} else if(aRequestCode == Constants.KMgCustomPermissionsRequestCode) {
			NLog.d(KTag, "KMgCustomPermissionsRequestCode()");
			// Denied names are collected by index, so aPermissions and aGrantResults are read as
			// parallel arrays in the order the system delivered them.
			ArrayList<String> permissionList = new ArrayList<String>();
			for(int i = 0; i < aGrantResults.length; i++) {
				if(aGrantResults[i] == PackageManager.PERMISSION_DENIED) {
					permissionList.add(aPermissions[i]);
				}
			}

			// For KMgCustomPermissionsRequestCode with aIsAMust, askPermission runs again with the
			// full original array. It filters out the granted entries and, having asked before,
			// shows either the rationale dialog or the settings dialog, and this method returns
			// false. Without aIsAMust the result counts as granted even when some permissions were
			// denied.
			if(permissionList.size() > 0 && aIsAMust) {
				askPermission(aActivity, aPermissions, aMessage);
			} else {
				areAllPermissionsGranted = true;
			}
		}

		return areAllPermissionsGranted;
	}

	/**
	 * Default flags, regular (not full-screen) welcome screen, login request code.
	 */
	public void login() {
		login(Constants.KMgLoginRequestCode, KDefaultLoginFlags, false);
	}

	public void login(int aLoginFlags) {
		login(Constants.KMgLoginRequestCode, aLoginFlags, false);
	}

	public void fullScreenLogin() {
		fullScreenLogin(null);
	}

	public void fullScreenLogin(MgUIListener aMgUIListener) {
		fullScreenLogin(KDefaultLoginFlags, aMgUIListener);
	}

	public void fullScreenLogin(int aLoginFlags) {
		fullScreenLogin(aLoginFlags, null);
	}

	/**
	 * Stores the UI listener before launching or parking, so notifyUIReady can reach it even when
	 * the launch waits for init. Passing null clears an earlier listener.
	 */
	public void fullScreenLogin(int aLoginFlags, MgUIListener aMgUIListener) {
		mMgUIListener = aMgUIListener;
		login(Constants.KMgLoginRequestCode, aLoginFlags, true);
	}

	/**
	 * Like login, but the request-code extra marks the launch as automatic. While init is pending,
	 * only the flags and screen mode are parked; the listener is stored at once, and the replay in
	 * onCreate passes mMgUIListener back in.
	 */
	public void automaticLogin(int aLoginFlags, boolean aIsFullScreen, MgUIListener aMgUIListener) {

		NLog.d(KTag, "automaticLogin() Called. isFullScreen:" + aIsFullScreen);
		mMgUIListener = aMgUIListener;
		if(!isInitFinished) {
			mWaitingLoginFlags = aLoginFlags;
			mWaitingRequestCode = Constants.KMgAutomaticLoginRequestCode;
			mWaitingIsFullScreen = aIsFullScreen;
		}else {
			Intent i = new Intent(mActivity, RaltatecWelcomeActivity.class);
			i.putExtra(Constants.KMgLoginEnabledFlags, aLoginFlags);
			i.putExtra(Constants.KMgRequestCode, Constants.KMgAutomaticLoginRequestCode);
			i.putExtra(Constants.KMgFullScreenFlags, aIsFullScreen);
			// Here the extra says automatic login, while the result comes back under the login
			// request code.
			mActivity.startActivityForResult(i, Constants.KMgLoginRequestCode);
		}
	}

	public void automaticLogin(boolean aIsFullScreen, MgUIListener aMgUIListener) {
		automaticLogin(KDefaultLoginFlags,aIsFullScreen,aMgUIListener);
	}

	/**
	 * Notify MGSDK ready to be shown to user.
	 * If there is instructions or anything from MGSDK to be shown to user,
	 * MGSDK will hold the information until game's UI is ready to be shown
	 *
	 * @param uiType the type of UI that is ready
	 */
	public void notifyUIReady(Constants.UIType uiType) {

		// Does nothing when no listener was given to a full-screen or automatic login.
		if(null != mMgUIListener) {
			mMgUIListener.onReady(uiType);
		}

	}

	/**
	 * Core launcher for login and switch-account. It either parks the request, overwriting any
	 * earlier parked one, or starts the welcome activity with flags, request code and screen mode
	 * as extras, waiting for a result under that same code. Example: login() after init launches
	 * with KMgLoginRequestCode and KDefaultLoginFlags.
	 */
	private void login(int aLoginReqCode, int aLoginFlags, boolean aIsFullScreen) {
		NLog.d(KTag, "login(aLoginReqCode=" + aLoginReqCode + ", aLoginFlags=" + aLoginFlags + ", aIsFullScreen=" + aIsFullScreen +  ") called");
		if(!isInitFinished) {
			mWaitingLoginFlags = aLoginFlags;
			mWaitingRequestCode = aLoginReqCode;
			mWaitingIsFullScreen = aIsFullScreen;
		}else {

			Intent i = new Intent(mActivity, RaltatecWelcomeActivity.class);
			i.putExtra(Constants.KMgLoginEnabledFlags, aLoginFlags);
			i.putExtra(Constants.KMgRequestCode, aLoginReqCode);
			i.putExtra(Constants.KMgFullScreenFlags, aIsFullScreen);

			mActivity.startActivityForResult(i, aLoginReqCode);
		}
	}

	/**
	 * Parks the listener while init runs. Otherwise a fresh AuthenticationManager is built for
	 * each call, so two calls start two independent authentications.
	 */
	public void authenticate(AuthenticationManagerListener aListener) {
		if(!isInitFinished) {
			mWaitingRequestCode = Constants.KMgAuthenticationRequestCode;
			mWaitingAuthenticationListener = aListener;
		}else {
			new AuthenticationManager(mActivity, aListener).authenticateForLogin();
		}
	}

	/**
	 * Starts the check immediately and returns the manager so the caller keeps a handle to it;
	 * results go to aListener. It has no init check, unlike the login calls.
	 */
	public UpdateManager checkForUpdate(UpdateManagerListener aListener) {
		NLog.d(KTag, "checkForUpdate() Called");
		UpdateManager um = new UpdateManager(mActivity, aListener);
		um.checkForUpdateL();
		return um;
	}

	/**
	 * Builds a member from the extras of a login result intent and returns null for a null intent.
	 * Missing extras fall back to -1 for the id, 0 for register time and balance, false for the
	 * flags and null for the strings.
	 */
	public static SMember IntentToMember(Intent aData) {
		SMember sm = null;
		if(aData != null) {
			sm = new SMember(aData.getLongExtra("id.co.raltatec.android.sdk.member.id", -1),
							 aData.getStringExtra("id.co.raltatec.android.sdk.member.username"),
							 aData.getStringExtra("id.co.raltatec.android.sdk.member.fullname"),
							 aData.getStringExtra("id.co.raltatec.android.sdk.member.mg_token"),
							 aData.getBooleanExtra("id.co.raltatec.android.sdk.member.vip", false),
							 aData.getLongExtra("id.co.raltatec.android.sdk.member.register_time", 0),
							 aData.getBooleanExtra("id.co.raltatec.android.sdk.member.is_register", false),
							 aData.getStringExtra("id.co.raltatec.android.sdk.member.email"),
							 aData.getBooleanExtra("id.co.raltatec.android.sdk.member.temporary_guest", false),
							 aData.getStringExtra("id.co.raltatec.android.sdk.member.login_source"),
							 aData.getIntExtra("id.co.raltatec.android.sdk.wallet.balance", 0),
							 aData.getStringExtra("id.co.raltatec.android.sdk.member.image_url")
								);
		}
		return sm;
	}

	/**
	 * Returns null for a null intent, and also when the selected-server parcelable is absent.
	 */
	public static SGameServer IntentToServer(Intent aData) {
		NLog.d(KTag, "IntentToServer() Called");
		SGameServer gs = null;
		if(aData != null) {
			gs = aData.getParcelableExtra("id.co.raltatec.android.sdk.server.selected");
		}

		return gs;
	}

	/**
	 * Unlike the profile, support and history views, this one waits for a result, under the
	 * server-selection request code.
	 */
	public void displayServerList() {

		NLog.d(KTag, "displayServerList() Called");
		Intent i = new Intent(mActivity, RaltatecWelcomeActivity.class);
		i.putExtra(Constants.KMgRequestCode, Constants.KMgServerSelectionRequestCode);
		mActivity.startActivityForResult(i, Constants.KMgServerSelectionRequestCode);
	}

	/**
	 * Fire-and-forget: no result is awaited.
	 */
	public void displayUserProfile() {
		NLog.d(KTag, "displayUserProfile() Called");
		Intent i = new Intent(mActivity, RaltatecWelcomeActivity.class);
		i.putExtra(Constants.KMgRequestCode, Constants.KMgUserProfileWebViewRequestCode);
		mActivity.startActivity(i);
	}

	/**
	 * Chooses a path from a stored status. When the status equals 1, the chat opens with the
	 * stored identity; any other value opens the support web view. The username falls back to
	 * "guest" when empty, and the user id falls back to "guest" when it is -1. The server id is
	 * passed as stored text, so 12 becomes "12".
	 */
	public void displayContactSupport() {
		NLog.d(KTag, "displayContactSupport() Called");
		int aiHelpInitStatus = SharedPreferencesManager.getInstance(mActivity).loadAIHelpStatus();
		if (aiHelpInitStatus == 1) { //aihelp
			NLog.d(KTag, "AIHelp is supported, open AIHelp page instead");
			String username = SharedPreferencesManager.getInstance(mActivity).loadLastUsername().isEmpty() ? "guest" : SharedPreferencesManager.getInstance(mActivity).loadLastUsername();
			String userId = (SharedPreferencesManager.getInstance(mActivity).loadLastUserId() == -1) ? "guest" : String.valueOf(SharedPreferencesManager.getInstance(mActivity).loadLastUserId());
			String serverId = String.valueOf(SharedPreferencesManager.getInstance(mActivity).loadLastServerId());
			AIHelpManager.getInstance(mActivity).doShowAIChat(username, userId, serverId);
		} else { //webview
			NLog.d(KTag, "AIHelp is not supported, open contact us webpage");
			Intent i = new Intent(mActivity, RaltatecWelcomeActivity.class);
			i.putExtra(Constants.KMgRequestCode, Constants.KMgSupportWebViewRequestCode);
			mActivity.startActivity(i);
		}
	}

	public void displayTopupHistory() {
		NLog.d(KTag, "displayTopupHistory() Called");
		Intent i = new Intent(mActivity, RaltatecWelcomeActivity.class);
		i.putExtra(Constants.KMgRequestCode, Constants.KMgTopupHistoryWebViewRequestCode);
		mActivity.startActivity(i);
	}

	/**
	 * Clears stored user data, logs out through the account manager, then clears analytics user
	 * attributes through Events.onLogout. No confirmation is shown; logout() adds one.
	 */
	public void silentLogout() {
		NLog.d(KTag, "silentLogout() Called");
		SharedPreferencesManager.getInstance(mActivity).clearUserData();
		AccountManager.getInstance(mActivity, null).doLogout(mActivity);
		events().onLogout();
	}

	public SGameServer getLastServerInfo() {
		NLog.d(KTag, "getLastServerInfo() Called");
		return SharedPreferencesManager.getInstance(mActivity).loadLastServer();
	}

	/**
	 * Saves an SGameServer built from aServerId and fixed values for its other fields, together
	 * with the character details. It reports the selection to the server when a token was loaded
	 * and logs game start. The server's response is ignored.
	 */
	public void setServerInfo(long aServerId, String aCharId, String aCharName, long aLevel, long aVipServer) {
		NLog.d(KTag, "setServerInfo(aServerId=" + aServerId + ", aCharId=" + aCharId + ", aCharName=" + aCharName + ", aLevel=" + aLevel + ", aVipServer=" + aVipServer + ") called");
		SharedPreferencesManager pref = SharedPreferencesManager.getInstance(mActivity);
		pref.saveLastServer(new SGameServer(-2, aServerId, -1, "", false, "localhost", -1));
		pref.saveLastChar(aCharId, aCharName, aLevel, aVipServer);
		if(null != mToken) {
			MgSdkOkHttp3RequestFactory.getInstance(mActivity).postServerSelectionRequestPckg(aServerId, aCharId, aCharName, aLevel, mToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
				@Override
				public void OnOkComplete(int aStatusCode, byte[] aResponse) {
				}
			});
		}
		// Runs after the saves above, so setUserAttributes inside onGameStart reads the new server
		// id, character id, name and level.
		events().onGameStart();
	}

	/**
	 * Asks for confirmation first. OK runs silentLogout and reports true, Cancel reports false,
	 * and a null listener is allowed.
	 */
	public void logout(final ILogoutListener aLogoutListener) {
		NLog.d(KTag, "logout(aLogoutListener) Called");
		ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(mActivity, mActivity.getString(SdkUtils.msgLogoutConfirm));
		confirmDialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {

			@Override
			public void onOK() {
				RaltatecAndroidSdk.this.silentLogout();
				if(aLogoutListener != null) {
					aLogoutListener.onLogoutResult(true);
				}
			}

			@Override
			public void onCancel() {
				if(aLogoutListener != null) {
					aLogoutListener.onLogoutResult(false);
				}
			}
		});
		confirmDialog.showDialog(mActivity.getFragmentManager());
	}

	public void switchAccount() {
		NLog.d(KTag, "switchAccount() called");
		switchAccount(KDefaultLoginFlags, false);
	}

	/**
	 * Parked like login while init is pending. The replay in onCreate comes back to this method,
	 * so the confirmation dialog still appears once init has finished.
	 */
	public void switchAccount(final int aLoginFlags, final boolean aIsFullScreen) {
		NLog.d(KTag, "switchAccount(aLoginFlags="+aLoginFlags+", aIsFullScreen="+aIsFullScreen+") called");
		if(!isInitFinished) {
			mWaitingLoginFlags = aLoginFlags;
			mWaitingRequestCode = Constants.KMgSwitchAccountRequestCode;
			mWaitingIsFullScreen = aIsFullScreen;
		}else {
			// OK clears the stored user and logs out before the welcome screen opens for switching
			// account. Cancel leaves the current session as it is.
			ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(mActivity, mActivity.getString(SdkUtils.mgReloginConfirm));
			confirmDialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {

				@Override
				public void onOK() {
					RaltatecAndroidSdk.this.silentLogout();
					// Uses the switch-account request code, so the welcome activity's result
					// returns under KMgSwitchAccountRequestCode rather than the login code.
					RaltatecAndroidSdk.this.login(Constants.KMgSwitchAccountRequestCode, aLoginFlags, aIsFullScreen);
				}

				@Override
				public void onCancel() {}
			});
			confirmDialog.showDialog(mActivity.getFragmentManager());
		}
	}

	/**
	 * Every purchase overload funnels into openTopupView. A missing SKU is passed as null, the
	 * point amount as 0 and the texts as null, which keeps those extras out of the intent.
	 */
	public void purchase(int aPlayerLevel) {
		NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ") called");
		openTopupView(aPlayerLevel, null, 0, null, null);
	}

	public void purchase(int aPlayerLevel, String aOtherParam) {
		NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aOtherParam=" + aOtherParam + ") called");
		openTopupView(aPlayerLevel, null, 0, aOtherParam, null);
	}

	public void purchase(int aPlayerLevel, String aOtherParam, String aDescription) {
		NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aOtherParam=" + aOtherParam + ", aDescription="+aDescription+") called");
		openTopupView(aPlayerLevel, null, 0, aOtherParam, aDescription);
	}

	public void purchase(int aPlayerLevel, String aSku, int aPointAmount) {
		NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aSku=" + aSku + ", aPointAmount=" + aPointAmount + ") called");
		openTopupView(aPlayerLevel, aSku, aPointAmount, null, null);
	}

	public void purchase(int aPlayerLevel, String aSku, int aPointAmount, String aOtherParam) {
		NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aSku=" + aSku + ", aPointAmount=" + aPointAmount + ", aOtherParam=" + aOtherParam + ") called");
		openTopupView(aPlayerLevel, aSku, aPointAmount, aOtherParam, null);
	}

	public void purchase(int aPlayerLevel, String aSku, int aPointAmount, String aOtherParam, String aDescription) {
		NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aSku=" + aSku + ", aPointAmount=" + aPointAmount + ", aOtherParam=" + aOtherParam + ", aDescription="+aDescription+") called");
		openTopupView(aPlayerLevel, aSku, aPointAmount, aOtherParam, aDescription);
	}

	/**
	 * Builds the payment-channel bitmask. The KEnableTopupMGWallet channel stays on unless Google
	 * Wallet is usable and the manifest level is negative or above the player's level. Example:
	 * with manifest level 10 and Play Services present, level 5 gets only Google Wallet and level
	 * 12 gets both. With Google Wallet off, only the other channel is set, whatever the level.
	 */
	private void openTopupView(int aPlayerLevel, String aSku, int aPointAmount, String aOtherParam, String aDescription) {
		int levelToOpen = ManifestData.getTopupChannelLevel(mActivity);
		// Google Wallet needs both the manifest switch and Play Services being available.
		boolean enableGoogleWallet = ManifestData.getEnableGoogleWallet(mActivity) &
																		( ConnectionResult.SUCCESS == GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity) );

		// Stays true whenever Google Wallet is unavailable, so the mask always holds at least one
		// channel.
		boolean enableTopupChannel = true;
		if (enableGoogleWallet) {
			if (levelToOpen < 0) {
				enableTopupChannel = false;
			}
			else if (aPlayerLevel < levelToOpen) {
				enableTopupChannel = false;
			}
		}

		int paymentChannels = Constants.KEnableTopupNone;
		if (enableGoogleWallet) {
			paymentChannels |= Constants.KEnableTopupGoogleWallet;
		}
		if (enableTopupChannel) {
			paymentChannels |= Constants.KEnableTopupMGWallet;
		}

		Intent topupIntent = new Intent(mActivity, RaltatecTopupActivity.class);
		topupIntent.putExtra(Constants.KMgPaymentChannels, paymentChannels);
		if (null != aSku) {
			topupIntent.putExtra(Constants.KMgTopupSku, aSku);
		}

		// Only positive amounts and levels become extras; 0 or negative values leave the extra
		// out.
		if (aPointAmount > 0) {
			topupIntent.putExtra(Constants.KMgTopupPointAmount, aPointAmount);
		}

		if (null != aOtherParam) {
			topupIntent.putExtra(Constants.KMgTopupOtherParam, aOtherParam);
		}

		if (aPlayerLevel > 0) {
			topupIntent.putExtra(Constants.KMgCharLevel, aPlayerLevel);
		}

		// An empty description counts as absent, the same as null.
		if(null != aDescription && !aDescription.isEmpty() ){
			topupIntent.putExtra(Constants.KMgTopUpDescription, aDescription);
		}

		// The result returns under KMgTopupRequestCode through the host's onActivityResult.
		mActivity.startActivityForResult(topupIntent, Constants.KMgTopupRequestCode);
	}

	/**
	 * True only when a username is stored and the temporary-guest flag is set. Unlike
	 * verifyGuestAccount, it starts nothing.
	 */
	public boolean isGuestAccount() {
		NLog.d(KTag, "isGuestAccount() called");
		SharedPreferencesManager mngr = SharedPreferencesManager.getInstance(mActivity);
		String username = mngr.loadLastUsername();
		boolean bIsGuest = mngr.loadIsTemporaryGuest();

		return username != null && bIsGuest;
	}

	/**
	 * For a stored guest, it launches the welcome activity in update-credentials mode and returns
	 * true, with the result coming back under aRequestCode. For a verified user or no stored user,
	 * it does nothing and returns false.
	 */
	private boolean verifyGuestAccount(int aRequestCode) {

		NLog.d(KTag,"verifyGuestAccount(requestCode="+aRequestCode+") called");
		boolean bIsGuestAccount = true;
		SharedPreferencesManager mngr = SharedPreferencesManager.getInstance(mActivity);
		String username = mngr.loadLastUsername();
		boolean bIsGuest = mngr.loadIsTemporaryGuest();

		if(username != null) {
			if(bIsGuest) {
				NLog.d(KTag, String.format("The user account %s is a guest account, will verify.", username));
				Intent intent = new Intent(mActivity, RaltatecWelcomeActivity.class);
				intent.putExtra(Constants.KMgUpdateCredentialsMode, true);
				intent.putExtra(Constants.KMgRequestCode, aRequestCode);
				mActivity.startActivityForResult(intent, aRequestCode);
			}else {
				NLog.d(KTag, String.format("The user account %s is already verified.", username));
				bIsGuestAccount = false;
			}
		}else {
			NLog.d(KTag, "The user is not logged in, exiting account verification.");
			bIsGuestAccount = false;
		}

		return  bIsGuestAccount;
	}

	public boolean verifyGuestAccount() {
		NLog.d(KTag, "verifyGuestAccount() called");
		return verifyGuestAccount(Constants.KMgVerifyGuestAccountRequestCode);
	}

	/**
	 * The version code and name must stay in step with the version written to the log in
	 * getInstance and getSingleInstance.
	 */
	public int getVersionCode() {
		NLog.d(KTag, "getVersionCode() called");
		return Constants.KVersionCode;
	}

	public String getVersionName() {
		NLog.d(KTag, "getVersionName() called");
		return Constants.KVersionName;
	}

	/**
	 * Passes level 1, so the level test passes only when the manifest's opening level is at most
	 * 1.
	 */
	public void openRatingDialog() {
		NLog.d(KTag, "openRatingDialog() called");
		openRatingDialog(1);
	}

	/**
	 * Shows the dialog only once: no rating given yet, aLevel at least the manifest level, and the
	 * stored login counter at least the manifest login count. Example: manifest level 5 and login
	 * 3 with aLevel 6 and counter 3 show it; counter 2 does not. The "given" flag is saved as soon
	 * as the dialog is shown, so even Cancel keeps it from appearing again.
	 */
	public void openRatingDialog(int aLevel) {
		NLog.d(KTag, "openRatingDialog(aLevel="+aLevel+") Called");
		final SharedPreferencesManager mngr = SharedPreferencesManager.getInstance(mActivity);
		boolean hasGivenRating = mngr.hasGivenRating();
		int loginCounter = mngr.loadLoginRatingCounter();
		int levelToOpen = ManifestData.getOpenRatingLevel(mActivity);
		int loginToOpen = ManifestData.getOpenRatingLogin(mActivity);
		final int minRating = ManifestData.getMinimumRatingForGoogle(mActivity);

		NLog.d(KTag, "level: "+aLevel+"\n minRating: "+minRating+"\n hasGivenRating: "+hasGivenRating+
				"\n loginCounter: "+loginCounter+"\n levelToOpen: "+levelToOpen+"\n loginToOpen: "+loginToOpen);
		if(!hasGivenRating && (levelToOpen <= aLevel) && (loginToOpen <= loginCounter)) {
			RatingDialogFragment rdf = RatingDialogFragment.newInstance(mActivity, mActivity.getString(SdkUtils.msgRatingMessage));
			rdf.setRatingDialogFragmentListener(new RatingDialogFragment.RatingDialogFragmentListener() {
				@Override
				public void onSubmit(float rating) {
					mngr.saveRating(rating);

					// Ratings at or above the manifest minimum open the store listing; lower ones
					// only get the closing message. The market: scheme needs a store app, and
					// without one the web listing opens instead.
					if(rating >= minRating) {
						String appPackageName = mActivity.getPackageName();
						try {
							mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						} catch (android.content.ActivityNotFoundException anfe) {
							mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
						}
					}

					// The closing message with the support address is shown for every submitted
					// rating, high or low.
					String emailAddress = ManifestData.getPlatform(mActivity).getSupportEmailAddress();
					SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgRatingMessageFinish) + emailAddress, false);
				}

				@Override
				public void onCancel() {
					mngr.saveLoginRatingCounter(0);
				}
			});
			rdf.showDialog(mActivity.getFragmentManager());
			mngr.saveHasGivenRating();
		}
	}

	/**
	 * Opens the store listing directly with no dialog, and marks the rating as given whether or
	 * not the user rates. The result, if any, returns under KMgRatingRequestCode.
	 */
	public void silentRateApps() {
		NLog.d(KTag, "silentRateApps() called");
		String appPackageName = mActivity.getPackageName();
		try {
			mActivity.startActivityForResult(
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)),
					Constants.KMgRatingRequestCode);
		} catch (android.content.ActivityNotFoundException anfe) {
			mActivity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)),
																	Constants.KMgRatingRequestCode);
		}
		SharedPreferencesManager.getInstance(mActivity).saveHasGivenRating();
	}

	public void openAbout() {
		NLog.d(KTag, "openAbout() called");
			AboutDialogFragment aboutDialog = AboutDialogFragment.newInstance(mActivity, mActivity.getString(SdkUtils.msgRatingMessage));
			aboutDialog.showDialog(mActivity.getFragmentManager());
	}

	public void displayUserCenter() {
		displayUserCenter(null);
	}

	/**
	 * Needs a non-empty stored token, read fresh from preferences here rather than from mToken;
	 * without one it only logs. aCharId may be null and is passed on unchanged.
	 */
	public void displayUserCenter(String aCharId) {
		NLog.d(KTag, "displayUserCenter(aCharId) called");
		String mgToken = SharedPreferencesManager.getInstance(mActivity).loadMgToken();
		if (mgToken != null && !mgToken.isEmpty()) {
			Intent i = new Intent(mActivity, RaltatecUserCenterActivity.class);
			i.putExtra(Constants.KMgRequestCode, Constants.KMgUserCenterRequestCode);
			i.putExtra(Constants.KMgUserCenterCharacterId, aCharId);
			mActivity.startActivity(i);
		} else {
			NLog.e(KTag, "User not logged in");
		}
	}

	/**
	 * Passes gpgsListener, so the outcome of this sign-in updates the auto sign-in flag that
	 * getInstance reads.
	 */
	public void loginGPGS() {
		NLog.d(KTag, "loginGPGS() called");
		GooglePlayGameServicesExecutor.getInstance(mActivity, gpgsListener).signIn();
	}

	/**
	 * One listener shared by sign-in and the achievements and leaderboard screens. On success with
	 * 9002 it reopens achievements, and with 9003 the board in mLeaderboardId. Cancel turns auto
	 * sign-in off, success turns it on, and other errors leave the flag as it was.
	 */
	private MGooglePlayGameServicesExecutorListener gpgsListener = new MGooglePlayGameServicesExecutorListener() {
		@Override
		public void onSignedOut(TError aError) {
			NLog.d(KTag, "Disable auto login if signed out");
			SharedPreferencesManager.getInstance(mActivity).saveAllowAutoLoginGPGS(false);
		}

		@Override
		public void onSignedIn(TError aError, int aRequestCode, String aRedirectUrl) {
			// Sign-in requested from the achievements screen
			if (aError == TError.KErrNone && aRequestCode == 9002) {
				openGPGSAchievements();
			} else if (aError == TError.KErrNone && aRequestCode == 9003) {
				openGPGSLeaderboards(mLeaderboardId);
			}
			if (aError == TError.KErrCancel) {
				NLog.d(KTag, "Disable auto login if canceled");
				SharedPreferencesManager.getInstance(mActivity).saveAllowAutoLoginGPGS(false);
			} else if (aError == TError.KErrNone) {
				NLog.d(KTag, "Enable auto login if login success");
				SharedPreferencesManager.getInstance(mActivity).saveAllowAutoLoginGPGS(true);
			}
		}
	};

	/**
	 * Passes gpgsListener, so a sign-in started from this screen can come back to the listener and
	 * reopen achievements.
	 */
	public void openGPGSAchievements() {
		NLog.d(KTag, "openGPGSAchievements() called");
		GooglePlayGameServicesExecutor.getInstance(mActivity, gpgsListener).displayAchievements();
	}

	public void unlockAchievement(String aAchievementId) {
		NLog.d(KTag, "unlockAchievement(aAchievementId=" + aAchievementId + ") called");
		NLog.d(KTag, "unlock Achievement: " + aAchievementId);
		GooglePlayGameServicesExecutor.getInstance(mActivity).unlockAchievement(aAchievementId);
	}

	public void unlockIncrementalAchievement(String aAchievementId, int aValue) {
		NLog.d(KTag, "unlockIncrementalAchievement(aAchievementId=" + aAchievementId + ", aValue=" + aValue + ") called");
		GooglePlayGameServicesExecutor.getInstance(mActivity).unlockIncrementalAchievement(aAchievementId, aValue);
	}

	/**
	 * Opens the first leaderboard listed in the SdkUtils leaderboard resource. With no leaderboard
	 * configured it does nothing.
	 */
	public void openGPGSLeaderboards() {
		NLog.d(KTag, "openGPGSLeaderboards() called");
		SLeaderboardList leaderboardList = SdkUtils.getLeaderboards(mActivity, SdkUtils.mgGpgsLeaderboard);
		if (null != leaderboardList && null != leaderboardList.getLeaderboards() && leaderboardList.getLeaderboards().size() > 0) {
			SLeaderboard leaderboard = leaderboardList.getLeaderboards().get(0) ;
			NLog.d(KTag, " leaderboard: " + leaderboard.getLeaderboardId());
			openGPGSLeaderboards(leaderboard.getLeaderboardId());
		}
	}

	/**
	 * The id is stored before the display call, so gpgsListener can reopen this same board if a
	 * sign-in under 9003 completes first.
	 */
	public void openGPGSLeaderboards(String aLeaderboardId) {
		NLog.d(KTag, "openGPGSLeaderboards(aLeaderboardId=" + aLeaderboardId + ") called");
		mLeaderboardId = aLeaderboardId;
		GooglePlayGameServicesExecutor.getInstance(mActivity, gpgsListener).displayLeaderboards(aLeaderboardId);
	}

	public void setLeaderboard(String aLeaderboardId, int aScore) {
		NLog.d(KTag, "openGPGSLeaderboards(aLeaderboardId=" + aLeaderboardId + ", aScore=" + aScore + ") called");
		GooglePlayGameServicesExecutor.getInstance(mActivity).setLeaderboard(aLeaderboardId, aScore);
	}

	/**
	 * The "Cash Out" navigation event is logged right after the dialog opens, not when cash-out
	 * finishes.
	 */
	public void openCashOut(Activity aActivity, CashOutManager.CashOutListener aListener) {
		NLog.d(KTag, "openCashOut(aActivity, aListener) Called");
		CashOutManager.getInstance(aActivity).openCashOutDialog(aActivity, aListener);
		events().onNavigate("Cash Out");
	}

	/**
	 * Needs a non-empty stored token. Long.toString always yields at least one character, even
	 * "-1" for an unset id, so the server-id test never blocks; only the token decides.
	 */
	public void openAppInvites(Activity aActivity, String aCharId, AppInviteListener aListener) {
		NLog.d(KTag, "openAppInvite(aActivity, aCharId=" + aCharId + ", aAppInviteListener) Called");
		SharedPreferencesManager pref = SharedPreferencesManager.getInstance(aActivity);
		String mgToken = pref.loadMgToken();
		String serverId = Long.toString(pref.loadLastServerId());
		NLog.d(KTag, "token present: " + (mgToken != null && !mgToken.isEmpty()) + " \n serverId: " + serverId);
		if(mgToken != null && !mgToken.isEmpty() && serverId != null && !serverId.isEmpty()) {
			AppInviteManager.getInstance(mActivity).doAppInvite(aCharId, aListener);
		}else {
			NLog.e(KTag, "User not logged in");
		}
	}

	/**
	 * Same checks as openAppInvites, plus a stored invite promotion code that must be non-empty.
	 * Failing any of them writes the same "not logged in" log line.
	 */
	public void checkAppInvites(Activity aActivity, String aCharId) {
		NLog.d(KTag,"checkAppInvites(aActivity, aCharId=" + aCharId + ") called");
		SharedPreferencesManager pref = SharedPreferencesManager.getInstance(aActivity);
		String mgToken = pref.loadMgToken();
		String serverId = Long.toString(pref.loadLastServerId());
		NLog.d(KTag, "token present: " + (mgToken != null && !mgToken.isEmpty()) + " \n serverId: " + serverId);
		if(mgToken != null && !mgToken.isEmpty() && serverId != null && !serverId.isEmpty() && !pref.loadAppInvitePromotionCode().isEmpty()) {
			AppInviteManager.getInstance(aActivity).doRegisterAppInviteEvent(aCharId);
		}else {
			NLog.e(KTag, "User not logged in");
		}
	}

	/**
	 * The stats go to analytics before aListener gets them. The getInstance(aActivity) call inside
	 * the callback also rebinds the singleton to aActivity.
	 */
	public void getPlayerStats(final Activity aActivity, final PlayerStatsCallback aListener) {
		NLog.d(KTag, "getPlayerStats(aActivity, aPlayerStatsCallback) called");
		GooglePlayGameServicesExecutor.getInstance(aActivity).checkPlayerStats(new GooglePlayGameServicesExecutor.CheckGPGSPlayerStatsCallback() {
			@Override
			public void onResult(MgPlayerStats stats) {
				getInstance(aActivity).events().onGooglePlayGamesLoggedIn(stats);
				aListener.onResult(stats);
			}
		});
	}

	/**
	 * Captures the window's root view from its drawing cache and writes a full-quality JPEG named
	 * with the pattern yyyy-MM-dd_HH-mm-ss.jpg to the external storage root. It then opens a share
	 * chooser for that file. Any Throwable is only logged.
	 */
	public void takeScreenshot(Activity aActivity) {
		NLog.d(KTag, "takeScreenshot(aActivity) called");
		if(SdkUtils.isPermissionGranted(aActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			String picFilename = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".jpg";
			try {
				String path = Environment.getExternalStorageDirectory().toString() + "/" + picFilename;
				NLog.d(KTag, "path=" + path);

				//Holds the generated bitmap
				Bitmap bitmap = null;

				View screenshotView = aActivity.getWindow().getDecorView().getRootView();
				screenshotView.setDrawingCacheEnabled(true);
				bitmap = Bitmap.createBitmap(screenshotView.getDrawingCache());
				screenshotView.setDrawingCacheEnabled(false);

				//Save the bitmap
				File imageFile = new File(path);
				FileOutputStream outputStream = new FileOutputStream(imageFile);
				int quality = 100;
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
				outputStream.flush();
				outputStream.close();
				// The bitmap is recycled only after it has been written and the stream closed; it
				// is not used again.
				bitmap.recycle();

				shareScreenshot(aActivity, imageFile);
			}catch(Throwable e) {
				NLog.e(KTag, e.getMessage());
			}
		}else {
			NLog.e(KTag, "Write storage permission is needed!");
		}
	}

	/**
	 * Opens the file by its file URI with an image MIME type wildcard, so any app that views
	 * images can handle it.
	 */
	public void openScreenshot(Activity aActivity, File aImageFile) {
		NLog.d(KTag, "openScreenshot(aActivity, aImageFile) called");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(aImageFile), "image/*");
		aActivity.startActivity(intent);
	}

	/**
	 * Shares the JPEG by file URI through a chooser titled "Share via".
	 */
	public void shareScreenshot(Activity aActivity, File aImageFile) {
		NLog.d(KTag, "shareScreenshot(aActivity, aImageFile) called");

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("image/jpeg");
		sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(aImageFile));

		aActivity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	/**
	 * Delegates with an empty parameter string.
	 */
	public void notifyReward(final Activity aActivity, String aCharId, String aRewardType) {
		NLog.d(KTag, "notifyReward(aActivity, aCharId=" + aCharId + ", aRewardType=" + aRewardType + ") called");
		notifyReward(aActivity, aCharId, aRewardType, "");
	}

	public void notifyReward(final Activity aActivity,
							 String aCharId,
							 String aRewardType,
							 String aParams) {

		NLog.d(KTag, "notifyReward(aActivity, aCharId=" + aCharId +
										 ", aRewardType=" + aRewardType +
										 ", aParams=" + aParams + ") called");
		// A successful answer with a non-empty message shows that message in a status dialog;
		// errors and empty messages pass silently.
		RewardManager.getInstance(aActivity).doNotifyReward(aCharId, aRewardType, aParams, new RewardManagerListener() {
			@Override
			public void onFinished(TError aError, String aMessage) {
				if(aError == TError.KErrNone) {
										if(aMessage != null && !aMessage.isEmpty()) {
											SdkUtils.showStatusDialog(aActivity, aMessage, false);
										}
				}
			}
		});
	}

	/**
	 * The availability result goes straight to aListener; nothing is shown here.
	 */
	public void checkReward(final Activity aActivity,
							 String aCharId,
							 String aRewardType,
							 NotifyRewardListener aListener) {

		NLog.d(KTag, "checkReward(aActivity, aCharId=" + aCharId +
				", aRewardType=" + aRewardType +
				", aListener) called");
		RewardManager.getInstance(aActivity).doCheckRewardAvailable(aCharId, aRewardType, aListener);

	}

	public void notifyRewardSuccess(final Activity aActivity,
									String aCharId,
									String aRewardType,
									String aRewardId) {

		NLog.d(KTag, "notifyRewardSuccess(aActivity, aCharId=" + aCharId +
				", aRewardType=" + aRewardType + ", aRewardId=" + aRewardId + ") called");
		RewardManager.getInstance(aActivity).doNotifyRewardSuccess(aCharId, aRewardType, aRewardId);
	}

	public void showAdVideo(Activity aActivity, RewardManagerAdVideoListener aAdVideoListener) {
		NLog.d(KTag, "showAdVideo(aActivity, aAdVideoListener) called");
		RewardManager.getInstance(aActivity).showAd(aActivity, aAdVideoListener);
	}
	
	/**
	 * The host forwards every activity result here. The Play Games executor, cash-out manager and
	 * invite manager each receive it in that order, whatever the request code.
	 */
	public void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
		NLog.d(KTag, "onActivityResult(aRequestCode, aResultCode, aIntent) called");
		GooglePlayGameServicesExecutor.getInstance(mActivity).onActivityResult(aRequestCode, aResultCode, aIntent);
		CashOutManager.getInstance(mActivity).onActivityResult(aRequestCode, aResultCode, aIntent);
		AppInviteManager.getInstance(mActivity).onActivityResult(aRequestCode, aResultCode, aIntent);
	}

	/**
	 * Does nothing for a null listener, so no callback ever fires in that case.
	 */
	public void isAuthenticationValid(AuthValidationListener aListener) {
		NLog.d(KTag, "isAuthenticationValid(aListener) called");
		if(aListener != null){
			AccountManager.getInstance(mActivity, null).isAuthenticationValid(aListener);
		}
	}

	/**
	 * Receives true after the logout confirmation's OK and false after Cancel.
	 */
	public interface ILogoutListener{
		public void onLogoutResult(boolean aSuccess);
	}

	/**
	 * A non-static inner class, so it can reach the outer instance's unlockAchievement, mActivity
	 * and version getters. One EventLogger is created for five channels, and every event method
	 * forwards to it; several rebuild user attributes from preferences first.
	 */
	public class Events {
		private String KTag = "MGSDK.Events";
		private EventLogger mEventLogger;
		/**
		 * The Application context, which stays valid across Activity changes.
		 */
		private Context mContext;

		public Events(Application aApplication) {
			NLog.d(KTag, "Events(aContext) called");
			mContext = aApplication.getApplicationContext();
			mEventLogger = EventLoggerFactory.newLogger(aApplication, EventLoggerFactory.FACEBOOK | EventLoggerFactory.APPSFLYER
					| EventLoggerFactory.MAINSPRING | EventLoggerFactory.AMPLITUDE | EventLoggerFactory.FIREBASE);
			// Default category naming is switched on once, right after the logger is created.
			mEventLogger.setUseDefaultCategoryName(true);
		}

		/**
		 * Reads the stored profile and sends it only when a user id is stored (not -1). The add
		 * helpers skip empty strings and negative longs, so a last server id of -1, for example,
		 * is left out and the bundle holds fewer entries.
		 */
		public void setUserAttributes() {
			NLog.d(KTag, "setUserAttributes() called");
			SharedPreferencesManager pref = SharedPreferencesManager.getInstance(mContext);
			Bundle bundle = new Bundle();
			if(pref.loadLastUserId() != -1) {
				addUserAttrLong(bundle, UserAttributes.USER_ID.toString(), pref.loadLastUserId());
				addUserAttrString(bundle, UserAttributes.USER_NAME.toString(), pref.loadLastUsername());
				addUserAttrString(bundle, UserAttributes.USER_EMAIL.toString(), pref.loadLastEmail());
				addUserAttrBoolean(bundle, UserAttributes.USER_IS_VIP.toString(), pref.loadIsVip());
				addUserAttrLong(bundle, UserAttributes.GAME_VIP_SERVER.toString(), pref.loadLastVipServer());
				addUserAttrLong(bundle, UserAttributes.USER_REGISTER_TIME.toString(), pref.loadRegisterTime());
				addUserAttrString(bundle, UserAttributes.LOGIN_FROM.toString(), pref.loadLoginSource());
				addUserAttrString(bundle, UserAttributes.GAME_CHAR_ID.toString(), pref.loadLastCharId());
				addUserAttrLong(bundle, UserAttributes.GAME_SERVER_ID.toString(), pref.loadLastServerId());
				addUserAttrLong(bundle, UserAttributes.PRODUCT_ID.toString(), ManifestData.getProductId(mContext));
				addUserAttrLong(bundle, UserAttributes.LEVEL.toString(), pref.loadLastLevel());

				NLog.d("Events", "Set " + bundle.size() + " user attributes");
				mEventLogger.setUserAttributes(mContext, bundle);
			}
		}

		private void addUserAttrString(Bundle aBundle, String aKey, String aValue) {
			if(!aValue.isEmpty()) {
				aBundle.putString(aKey, aValue);
			}
		}

		private void addUserAttrLong(Bundle aBundle, String aKey, Long aValue) {
			// aValue is unboxed here. Negative values such as -1 are left out, while 0 is kept.
			if(aValue > -1) {
				aBundle.putLong(aKey, aValue);
			}
		}

		private void addUserAttrBoolean(Bundle aBundle, String aKey, boolean aValue) {
			aBundle.putBoolean(aKey, aValue);
		}

		public void clearUserAttributes() {
			NLog.d(KTag, "clearUserAttributes() called");
			mEventLogger.clearUserAttributes();
		}

		/**
		 * Resolves city and country on a background thread from the last network location. Then,
		 * on the main thread, it reads the device id if phone-state permission is granted and
		 * hands everything to the logger with the version and aAdvId. A failed lookup leaves both
		 * region entries null, and without the permission the device id stays an empty string.
		 */
		public void setLoggerDeviceTracking(final Context aContext, final String aAdvId) {
			NLog.d(KTag, "setLoggerDeviceTracking(aAdvId=" + aAdvId + ") called");

			AsyncTask<Void, Void, String []> task = new AsyncTask<Void, Void, String []>() {

				@Override
				protected String [] doInBackground(Void... params) {
					String [] region = new String[2];

					if(SdkUtils.isPermissionGranted(aContext, Manifest.permission.ACCESS_FINE_LOCATION) ||
					   SdkUtils.isPermissionGranted(aContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						try {
							LocationManager mgr = (LocationManager)aContext.getSystemService(Context.LOCATION_SERVICE);
							// This can return null. The dereference below then throws into the
							// catch, leaving both region entries null.
							Location loc = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

							Geocoder geo = new Geocoder(aContext, Locale.getDefault());
							// Asks for at most one address. An empty list makes get(0) throw,
							// which also ends in the catch.
							List<Address> listLoc = geo.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);

							region[0] = listLoc.get(0).getLocality();
							region[1] = listLoc.get(0).getCountryName();
						}catch(Exception e) {
							NLog.d(KTag, "Retrieve country and city error");
						}
					}

					return region;
				}

				@SuppressLint("MissingPermission")
				@Override
				protected void onPostExecute(String [] region) {
					String deviceId = "";

					if(SdkUtils.isPermissionGranted(aContext, Manifest.permission.READ_PHONE_STATE) ) {
						TelephonyManager tm = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
						deviceId = tm.getDeviceId();
					}
					// Runs on the main thread after the background lookup. region always has two
					// slots, so both indexes exist even when the lookup failed.
					mEventLogger.setAdditionalAttribute(aContext, RaltatecAndroidSdk.this.getVersionCode(), RaltatecAndroidSdk.this.getVersionName(), aAdvId, deviceId, region[0], region[1]);
				}

			};
			task.execute();
		}

		public void onActivateApp(Context context) {
			mEventLogger.activate(context);
		}

		/**
		 * The logger is flushed right after it is deactivated, in that order.
		 */
		public void onDeactivateApp(Context context) {
			mEventLogger.deactivate(context);
			mEventLogger.flush();
		}

		public void onStart(Context context) {
			mEventLogger.onStart(context);
		}
		
		public void onStop(Context context) {
			mEventLogger.onStop(context);
		}

		/**
		 * Also passes destroy on to the reward manager, after the logger.
		 */
		public void onDestroy(Context context) {
			mEventLogger.onDestroy(context);
			RewardManager.getInstance(context).onDestroy();
		}

		/**
		 * Also resumes the reward manager after the logger.
		 */
		public void onResume(Context context, String label) {
			mEventLogger.onResume(context, label);
			RewardManager.getInstance(context).onResume();
		}

		/**
		 * Also pauses the reward manager after the logger.
		 */
		public void onPause(Context context) {
			mEventLogger.onPause(context);
			RewardManager.getInstance(context).onPause();
		}

		public void onBackPressed(Context context) {
			mEventLogger.onBackPressed(context);
		}

		public void onSaveInstanceState(Context context, Bundle outState) {
			mEventLogger.onSaveInstanceState(context, outState);
		}

		public void onRestoreInstanceState(Context context, Bundle savedInstanceState) {
			mEventLogger.onRestoreInstanceState(context, savedInstanceState);
		}

		/**
		 * Unlike onPushNotificationOpen, this leaves the "push" extra in place, so handing the
		 * same intent to both methods logs the open twice.
		 */
		public void onNewIntent(Context context, Intent newIntent) {
			mEventLogger.onNewIntent(context, newIntent);

			//check push data
			Bundle pushData = newIntent.getBundleExtra("push");
			if(pushData != null){
				for (String key : pushData.keySet()) {
					NLog.d(KTag, "pushData: "+key+ " - "+pushData.get(key));
				}

				NLog.d(KTag, "Push Data exist");

				//received push data
				String pushId = pushData.getString("id");
				mEventLogger.onPushNotificationOpen(context, pushData, pushId, newIntent.getAction());
			}
		}

		/**
		 * Logs every key and value of the "push" bundle, then reports the open with its "id" entry
		 * and the intent's action. An intent without that bundle is ignored.
		 */
		public void onPushNotificationOpen(Context context, Intent action) {
			NLog.d(KTag, "onPushNotificationOpen");
			//check push data
			Bundle pushData = action.getBundleExtra("push");
			if(pushData != null){
				for (String key : pushData.keySet()) {
					NLog.d(KTag, "pushData: "+key+ " - "+pushData.get(key));
				}

				NLog.d(KTag, "Push Data exist");

				//received push data
				String pushId = pushData.getString("id");
				mEventLogger.onPushNotificationOpen(context, pushData, pushId, action.getAction());
				// getInstance and onCreate both pass the launch intent: its push is logged once.
				action.removeExtra("push");
			}
		}

		public void onPushNotificationReceive(Context context, String id, String action) {
			//received push data
			mEventLogger.onPushNotificationReceive(context, id, action);
		}

		public void onPushNotificationIgnore(Context context, String id, String action) {
			mEventLogger.onPushNotificationIgnore(context, id, action);
		}

		private List<Bundle> mConsumeCreditsItem;
		/**
		 * Queues one item bundle for the next onConsumeCredits call; items pile up across calls
		 * until then.
		 */
		public void setOnConsumeCreditsItem(String aId, String aName, Double aQuantity) {
			if(mConsumeCreditsItem == null) {
				mConsumeCreditsItem = new ArrayList<Bundle>();
			}
			Bundle reward = new Bundle();
			reward.putString("id", aId);
			reward.putString("name", aName);
			reward.putDouble("qty", aQuantity);
			mConsumeCreditsItem.add(reward);
		}

		/**
		 * Sends the queued items, or null if none were ever queued, then starts a fresh list, so
		 * each item is reported with only one spend.
		 */
		public void onConsumeCredits(String source, double totalPrice) {
			mEventLogger.logConsumeCredits(mContext, totalPrice, source, mConsumeCreditsItem);
			mConsumeCreditsItem = new ArrayList<Bundle>();
		}
		
		public void onCharacterCreation(String characterClass, String characterName) {
			mEventLogger.logCharacterCreation(mContext, characterClass, characterName);
		}
		
		public void onUpdateStart(String aOldVersion, String aNewVersion, String aType) {
			mEventLogger.logUpdateStart(mContext, aOldVersion, aNewVersion, aType);
		}
		
		public void onUpdateFinish(String aOldVersion, String aNewVersion, String aType) {
			mEventLogger.logUpdateComplete(mContext, aOldVersion, aNewVersion, aType);
		}
		
		/**
		 * User attributes are refreshed before the game-start event is logged.
		 */
		public void onGameStart() {
			setUserAttributes();
			mEventLogger.logGameStart(mContext);
		}
		
		public void onCompleteTutorial() {
			mEventLogger.logCompleteTutorial(mContext);
		}
		
		/**
		 * Saves the level first so setUserAttributes picks it up, then logs it and unlocks every
		 * configured level achievement whose value is at or below the level. Example: thresholds
		 * 5, 10 and 20 with level 12 unlock the first two. Later levels send those unlocks again.
		 */
		public void onAchieveLevel(int level) {
			SharedPreferencesManager.getInstance(mContext).saveLastLevel(level);
			setUserAttributes();
			mEventLogger.logAchieveLevel(mContext, level);

			//unlock achievement to gpgs
			SAchievementList achList = SdkUtils.getAchievements(mActivity, SdkUtils.mgGpgsAchievementLevel);
			if (null != achList && null != achList.getAchievements() && achList.getAchievements().size() > 0) {
				for (SAchievement achievement : achList.getAchievements()) {
					if (level >= achievement.getValue()) {
						unlockAchievement(achievement.getAchievementId());
					}
				}
			}
		}
		
		public void onUnlockAchievement(String id, String name, String category) {
			mEventLogger.logUnlockAchievement(mContext, id, name, category);
		}
		
		/**
		 * Besides logging the purchase, every topup unlocks only the first configured VIP
		 * achievement.
		 */
		public void onTopup(int amount, double price, String currency) {
			mEventLogger.logPurchase(mContext, amount, price, currency);

			//unlock vip achievement
			SAchievementList vipAchList = SdkUtils.getAchievements(mActivity, SdkUtils.mgGpgsAchievementVip);
			if (null != vipAchList && null != vipAchList.getAchievements() && vipAchList.getAchievements().size() > 0) {
				Iterator<SAchievement> iter = vipAchList.getAchievements().iterator();
				if (iter.hasNext()) {
					SAchievement achievement = iter.next();
					unlockAchievement(achievement.getAchievementId());
				}
			}
		}
		
		public void onLogin(String type) {
			setUserAttributes();
			mEventLogger.logLogin(mContext, type);
		}
		
		/**
		 * Only clears attributes; no logout event is sent to the logger.
		 */
		public void onLogout() {
			clearUserAttributes();
		}

		/**
		 * Sends the current date-time value divided by 1000 with integer division, so 12,345 would
		 * become 12, and then clears user attributes.
		 */
		public void onFinishUserSession() {
			long currentTime = NDateTimeUtils.GetCurrentDateTime() / 1000;
			mEventLogger.logUserSession(mContext, currentTime);
			clearUserAttributes();
		}

		/**
		 * Logs both a completed registration and a login of the same type, after refreshing
		 * attributes.
		 */
		public void onRegistration(String type) {
			setUserAttributes();
			mEventLogger.logCompleteRegistration(mContext, type);
			mEventLogger.logLogin(mContext, type);
		}
		
		/**
		 * Clears before rebuilding, because setUserAttributes on its own only adds the non-empty,
		 * non-negative values it finds.
		 */
		public void onVerify(String type) {
			clearUserAttributes();
			setUserAttributes();
			mEventLogger.logCompleteVerification(mContext, type);
		}
		
		private List<Bundle> mMissionItem;
		/**
		 * Starts a fresh reward list, so items added with setOnMissionCompleteItem go out with the
		 * next onMissionComplete.
		 */
		public void onMissionStart(String id, String missionType) {
			mEventLogger.logMissionStart(mContext, id, missionType);
			mMissionItem = new ArrayList<Bundle>();
		}
		
		/**
		 * Turns the reward into one item whose name joins amount and currency: 50.0 and "gold"
		 * give "50.0 gold" with quantity 50.0. It then logs completion.
		 */
		public void onMissionComplete(String id, String missionType, boolean isSuccess, double rewardedAmount, String currency, String description) {
			setOnMissionCompleteItem(id, (rewardedAmount + " " + currency), rewardedAmount);
			onMissionComplete(id, missionType, isSuccess);
		}
		
		public void setOnMissionCompleteItem(String aId, String aName, Double aQuantity) {
			if(mMissionItem == null) {
				mMissionItem = new ArrayList<Bundle>();
			}
			Bundle reward = new Bundle();
			reward.putString("id", aId);
			reward.putString("name", aName);
			reward.putDouble("qty", aQuantity);
			mMissionItem.add(reward);
		}
		
		/**
		 * Reports the queued items, which are null if no mission was started and nothing was
		 * queued, then resets the list.
		 */
		public void onMissionComplete(String id, String missionType, boolean isSuccess) {
			mEventLogger.logMissionComplete(mContext, id, missionType, isSuccess, mMissionItem);
			mMissionItem = new ArrayList<Bundle>();
		}
		
		/**
		 * Always reports exactly one item with quantity 1.
		 */
		public void onCashOut(int channelId, String channelName, double currencyAmount, String currency, String id, String itemName) {
			List<Bundle> items = new ArrayList<Bundle>();
			Bundle reward = new Bundle();
			reward.putString("id", id);
			reward.putString("name", itemName);
			reward.putDouble("qty", 1);
			items.add(reward);
			mEventLogger.logCashOut(mContext, channelId, channelName, currencyAmount, currency, items);
		}

		public void onNavigate(String screenName) {
			mEventLogger.logNavigate(mContext, screenName);
		}

		public void onInvite(String id, String medium) {
			mEventLogger.logInvite(mContext, id, medium);
		}

		public void onInvited(String id, String medium) {
			mEventLogger.logInvited(mContext, id, medium);
		}

		public void onGooglePlayGamesLoggedIn(MgPlayerStats stats) {
			if (null != stats) {
				mEventLogger.logPlayerStats(mContext, stats.getAverageSessionLength(), stats.getChurnProbability(),
						stats.getDaysSinceLastPlayed(), stats.getHighSpenderProbability(), stats.getNumberOfPurchases(),
						stats.getNumberOfSessions(), stats.getSessionPercentile(), stats.getSpendPercentile(),
						stats.getSpendProbability(), stats.getTotalSpendNext28Days());
				mEventLogger.setUserGPGSAttributes(mContext, stats.getChurnProbability(),
						stats.getHighSpenderProbability(), stats.getSpendPercentile(), stats.getSpendProbability(),
						stats.getTotalSpendNext28Days());
			}
		}
		
		public String getAnalyticsAuthHeader() {
			// Returns null when the logger has no Mainspring channel.
			MainspringLogChannel channel = (MainspringLogChannel) mEventLogger.getChannel(EventLoggerFactory.MAINSPRING);
			return channel == null ? null : channel.generateAuthorizationHeader();
		}
		
		/**
		 * Like getAnalyticsAuthHeader, this returns null when the logger has no such channel.
		 */
		public String getAnalyticsUserParameter() {
			MainspringLogChannel channel = (MainspringLogChannel) mEventLogger.getChannel(EventLoggerFactory.MAINSPRING);
			return channel == null ? null : channel.generateUserParameter();
		}
	}

	/**
	 * Requests only the entries not yet granted. The first call on this instance that finds
	 * something missing requests directly. Later calls show aMessage and request again on OK when
	 * any missing permission needs a rationale, or show a settings-only dialog when none does. A
	 * null array or nothing missing does nothing; the method returns true in every case.
	 */
	public boolean askPermission(final Activity aActivity, final String[] aPermission, final String aMessage) {
		NLog.d(KTag, "askPermission() Called");
		if( null != aPermission ) {
			boolean showRationale = false;
			ArrayList<String> permissionList = new ArrayList<>();
			for( String permission : aPermission ) {
				if( !SdkUtils.isPermissionGranted(aActivity, permission) ) {
					permissionList.add(permission);
					if(ActivityCompat.shouldShowRequestPermissionRationale(aActivity, permission) ) {
						NLog.d(KTag, "permission: " + permission + ", rationale = true");
						showRationale = true;
					}
					else{
						NLog.d(KTag, "permission: " + permission + ", rationale = false");
					}
				}
			}
			if( permissionList.size() > 0 ){
				// hasAskedBefore is an instance field, not stored in preferences, so after the
				// process restarts the first call requests directly again.
				if( !hasAskedBefore ) {
					hasAskedBefore = true;
					checkPermissions(aActivity, permissionList, Constants.KMgCustomPermissionsRequestCode);
				}
				else if( hasAskedBefore && showRationale ) {
					StatusDialogFragment statusDialog = StatusDialogFragment.newInstance(aActivity, aMessage, false);
					statusDialog.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
						@Override
						public void onOK() {
							NLog.d(KTag, "askPermission's OK Called");
							checkPermissions(aActivity, permissionList, Constants.KMgCustomPermissionsRequestCode);
						}
					});
					statusDialog.showDialog(aActivity.getFragmentManager());
				}else if(!showRationale){
					// Permission permanently denied: send the user to the app details screen
					StatusDialogFragment statusDialog = StatusDialogFragment.newInstance(aActivity, aMessage, false, false);
					statusDialog.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
						@Override
						public void onOK() {
							// Checks again on OK and opens the app details screen at the first
							// permission still missing. If all were granted in the meantime,
							// nothing opens.
							for(String permission : permissionList) {
								if( !SdkUtils.isPermissionGranted(aActivity, permission) ) {
									NLog.d(KTag, "permission: " + permission + " hasn't been granted. Open app info");
									SdkUtils.openApplicationDetails(mActivity, Constants.KMgCustomPermissionsRequestCode);
									break;
								}
							}
						}
					});
					statusDialog.showDialog(aActivity.getFragmentManager());
				}
			}
		}
		return true;
	}
	/**
	 * Set by the first askPermission call that finds a missing permission; nothing in this class
	 * resets it.
	 */
	private boolean hasAskedBefore = false;
}
