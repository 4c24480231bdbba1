/*
 * Runs Facebook app invites for the SDK: it asks the backend for invite data and shows the
 * Facebook invite dialog, stores a referral promotion code taken from an incoming or deferred App
 * Link, and later reports that code back to the backend. Two stores hold the shared state: the
 * preferences manager keeps the token, last server and user ids, the promotion code and a
 * done-invite flag, and the shared settings manager keeps a per-product game setting whose flag
 * also marks invites as done. The usual order is doHandleAppInviteIncomingLinks to capture a code,
 * then doRegisterAppInviteEvent to send it. The host must forward onActivityResult here after
 * doAppInvite so the dialog callbacks fire. Network requests run asynchronously and report through
 * listener callbacks.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import bolts.AppLinks;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SGameSetting;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.AppInvitesResponse;
import id.co.raltatec.android.sdk.core.net.response.MgBaseResponse;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * Used as a process-wide singleton reached through getInstance.
 */
public class AppInviteManager {

	private final static String KTag = "MGSDK.AppInviteManager";
	private static AppInviteManager mInstance;
	/**
	 * Replaced on every getInstance call, so dialogs and callbacks use the activity passed most
	 * recently.
	 */
	private Activity mActivity;
	/**
	 * Stays null until the first doAppInvite that shows the dialog, and a new one is created on
	 * each such call.
	 */
	private CallbackManager mCallbackManager;
	private SharedPreferencesManager mPrefsManager;
	private SharedSettingsManager mSharedSettingsMgr;
	/**
	 * Collects the Call returned for each request this class starts.
	 */
	private ArrayList<Call> mCallList;

	/**
	 * Only the first call builds the instance, so the preference and settings managers stay bound
	 * to the first activity given; later calls only swap the activity.
	 */
	public static AppInviteManager getInstance(Activity aActivity) {
		if (mInstance==null) {	
			mInstance = new AppInviteManager(aActivity);
		}
		mInstance.mActivity = aActivity;
		return mInstance;
	}
	
	
	private AppInviteManager(Activity aActivity) {
		mPrefsManager = SharedPreferencesManager.getInstance(aActivity);
		mSharedSettingsMgr = SharedSettingsManager.getInstance(aActivity);
		mCallList = new ArrayList<Call>();
	}
	
	
	/**
	 * Posts the invite-registration request with the promotion code and device serial. On success,
	 * or on failure with a negative additional error code, it clears the stored code and marks
	 * invites done in both stores, which makes doRegisterAppInviteEvent return early next time.
	 * Other failures keep the code so a later call can retry. Example: error not KErrNone with
	 * error code -5 clears the code; with error code 3 the code is kept.
	 */
	private void registerAppInviteEvent(String aMemberId, 
			   String aServerId, 
			   String aCharId, 
			   String aPromoCode, 
			   String aToken, 
			   String aSerialNumber) {
		
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mActivity).postRegisterAppInviteEventRequestPckg(aServerId, aCharId, aPromoCode, aToken, aSerialNumber, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
			public void OnOkComplete(int aStatusCode, byte[] aResponse) {
				NLog.d(KTag, "OnOkComplete - start");	
				// A non-null result means the status or body failed validation; nothing is stored,
				// so the promotion code survives for another attempt.
				String err = SdkUtils.validateResponse(mActivity,aStatusCode, aResponse);
				if(err!=null) {
					NLog.e(KTag, "status not valid");
				} else {
					MgBaseResponse regResponse = MgSdkResponseParser.ToResponse(aResponse, MgBaseResponse.class);
					if(regResponse==null) {
						NLog.e(KTag, "regResponse==null");
					} else {
						NLog.d(KTag, "doRegisterAppInviteEvent::OnComplete - error: " + regResponse.getError());
						NLog.d(KTag, "doRegisterAppInviteEvent::OnComplete - message: " + regResponse.getMessage());
						NLog.d(KTag, "doRegisterAppInviteEvent::OnComplete - additional_error_code: " + regResponse.getErrorCode());					
						if(regResponse.getError()==TError.KErrNone.Number()){
							//clear app_invite_promotion_code
							mPrefsManager.saveAppInvitePromotionCode("");
							//update sdk cache	
							mPrefsManager.saveDoneInvite(true);
							// Writing a setting with the flag true marks this product as done;
							// doRegisterAppInviteEvent reads this when storage permission is
							// granted.
							mSharedSettingsMgr.saveGameSetting(new SGameSetting(ManifestData.getProductId(mActivity), true));
						} else {
							if(regResponse.getErrorCode() < 0) {
								//clear app_invite_promotion_code
								mPrefsManager.saveAppInvitePromotionCode("");
								//update sdk cache	
								mPrefsManager.saveDoneInvite(true);
								mSharedSettingsMgr.saveGameSetting(new SGameSetting(ManifestData.getProductId(mActivity), true));
							}
							NLog.e(KTag, "doRegisterAppInviteEvent::error");
						}				
					}
				}
			}
		}));
	}	

	/**
	 * Fetches invite data for the last server and the given character, with a loading dialog shown
	 * until the response arrives. On success it builds the invite content, marks invites done and
	 * shows the Facebook dialog; on failure it shows a status dialog and the listener is not
	 * called.
	 */
	public void doAppInvite(String aCharId, AppInviteListener aListener) {
		NLog.d(KTag, "doAppInvite() Called");

		String token = mPrefsManager.loadMgToken();
		Long serverId = mPrefsManager.loadLastServerId();	
		
		String title = String.format(
				mActivity.getString(SdkUtils.msgConnectingToRaltatec),
				SdkUtils.getPlatformName(mActivity));
		SdkUtils.showLoadingDialog(mActivity, title, false);

		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mActivity).postAppInviteDataRequestPckg(serverId, aCharId, token, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
			public void OnOkComplete(int aStatusCode, byte[] aResponse) {
				NLog.d(KTag, "OnOkComplete - start");	
				SdkUtils.hideLoadingDialog(mActivity);
				String err = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
				if(err!=null) {
					NLog.e(KTag, "status not valid");
					SdkUtils.showStatusDialog(mActivity, err, false);
				} else {
					AppInvitesResponse res = MgSdkResponseParser.ToResponse(aResponse, AppInvitesResponse.class);
					if(res==null) {
						NLog.e(KTag, "regResponse==null");
						SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.lblCantReadMessage), false);
					} else {
						NLog.d(KTag, "doAppinvite::OnComplete - error: " + res.getError());
						NLog.d(KTag, "doAppinvite::OnComplete - message: " + res.getMessage());
						NLog.d(KTag, "doAppinvite::OnComplete - additional_error_code: " + res.getErrorCode());					
						if(res.getError()==TError.KErrNone.Number()){

							String promotionMessage = ManifestData.getGameName(mActivity);
							// Falls back to the game name when the server sends no message or an
							// empty one.
							if (res.getPromotionMessage()!=null && !res.getPromotionMessage().isEmpty())
								promotionMessage = res.getPromotionMessage();
							
							// When the dialog cannot be shown, nothing is displayed, no flag is
							// saved and the listener is never called.
							if (AppInviteDialog.canShow()) {
								AppInviteContent content = new AppInviteContent.Builder()
										.setApplinkUrl(res.getAppLinkUrl())
										.setPreviewImageUrl(res.getPreviewImageUrl())
										.setPromotionDetails(
												promotionMessage,
												res.getPromoCode()).build();
								
								// The done flags are saved before the user acts, so a later cancel
								// or error still counts as done.
								mSharedSettingsMgr.saveGameSetting( new SGameSetting(ManifestData.getProductId(mActivity), true));
								mPrefsManager.saveDoneInvite(true);
								
								AppInviteDialog appInviteDialog = new AppInviteDialog(mActivity);
								// The dialog reports through this manager, which onActivityResult
								// feeds; registering with the same request code ties the activity
								// result to this dialog.
								mCallbackManager = CallbackManager.Factory.create();
								appInviteDialog
										.registerCallback(
												mCallbackManager,
												new FacebookCallback<AppInviteDialog.Result>() {

													@Override
													public void onSuccess(
															AppInviteDialog.Result result) {
														NLog.d(KTag,
																"Invite Success");
														// Every entry of the result bundle is logged by key.
														Bundle b = result.getData();

														// loop through bundle printing everything
														for (String key : b.keySet()) {
															Object value = b.get(key);
															NLog.d(KTag, 
																"key: " +key + ", value: " + value);
														}
														
														// The listener is optional; success reports KErrNone
														// with an empty message.
														if(aListener!=null)
															aListener.onFinished(TError.KErrNone, "");														
													}

													@Override
													public void onError(
															FacebookException error) {
														NLog.d(KTag,
																"Invite Error");														
														// Errors from the Facebook SDK are reported as
														// KErrGeneral.
														if(aListener!=null)
															aListener.onFinished(TError.KErrGeneral, "");														
													}

													@Override
													public void onCancel() {
														NLog.d(KTag,
																"Invite Canceled");
														// A user cancel is reported as KErrCancel.
														if(aListener!=null)
															aListener.onFinished(TError.KErrCancel, "");														
													}
												}, Constants.KMgFacebookAppInvitesRequestCode);
								
								appInviteDialog.show(content);
							}
						} else {
							// KErrUnknown is shown as a server error; otherwise the additional
							// error code picks the text: -101 the password-changed message, -102
							// the signature-timeout message, anything else the unknown-problem
							// message.
							if(res.getError()==TError.KErrUnknown.Number()) {
								SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgErrorServer), false);
							} else {
								if(res.getErrorCode() == -101) {
									SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgPasswordChanged), false);								
								}
								else if(res.getErrorCode() == -102) {
									SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgSignatureTimeout), false);
								} 
								else {
									SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgUnknownProblem), false);
								}							
							}				
						}				
					}
				}
			}
		}));
	}
	
    
    /**
     * Shows the invite dialog straight from the caller's values without a network request;
     * aMemberId is placed in the promotion code slot. Only the shared game setting is marked done,
     * not the preferences flag, and no callback is registered.
     */
    public void doAppInvite(String aAppLinkUrl, 
    		  String aPreviewImageUrl,
    		  String aPromoMessage,
			  String aMemberId, 
			  String aServerId, 
			  String aCharId) {
        NLog.d(KTag, "doAppInvite() Called");
        if (AppInviteDialog.canShow()) {
        	AppInviteContent content = new AppInviteContent.Builder()
                .setApplinkUrl(aAppLinkUrl)
                .setPreviewImageUrl(aPreviewImageUrl)
                .setPromotionDetails(aPromoMessage, aMemberId).build();
                
            mSharedSettingsMgr.saveGameSetting( new SGameSetting(ManifestData.getProductId(mActivity), true));
			AppInviteDialog.show(mActivity, content);
        }
    }
    

	/**
	 * Stores a referral promotion code from an App Link; an empty or missing code leaves the
	 * stored one unchanged.
	 */
	public void doHandleAppInviteIncomingLinks() {
		
		NLog.d(KTag, "doHandleAppInviteIncomingLinks Called");
        
		// Initialize the facebookSDK
		if (!FacebookSdk.isInitialized())
			FacebookSdk.sdkInitialize(mActivity);

		// Returns non-null only when the current intent came from an App Link.
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(mActivity, mActivity.getIntent());
		if(targetUrl != null) {
		        NLog.i(KTag, "App Link Target URL: " + targetUrl.toString());
		        // The code comes from the referral query parameter; for a target ending in
		        // ?referral=ABC, "ABC" is saved.
		        String promoCode = targetUrl.getQueryParameter("referral");
		        if(promoCode!=null && !promoCode.isEmpty()) {
					NLog.i(KTag, "promoCode: " + promoCode);
					
					//save to prefs
		        	mPrefsManager.saveAppInvitePromotionCode(promoCode);
		        } else {
		        	NLog.i(KTag, "promoCode is null");		        	
		        }
		} else {
			// The deferred lookup runs asynchronously, so the code may be saved after this method
			// returns; here the code is read from the link data's promotion code, not from a query
			// parameter.
			Log.i(KTag, "fetchDeferredAppLinkData... ");
			// this block will be executed if the activity was not started by an App Link
			AppLinkData.fetchDeferredAppLinkData(mActivity,
					new AppLinkData.CompletionHandler() {
						@Override
						public void onDeferredAppLinkDataFetched(
								AppLinkData appLinkData) {
							NLog.i(KTag, "onDeferredAppLinkDataFetched... ");
					        if(appLinkData != null) {
						        //deal with the deferred app link data
								Uri targetUrl = appLinkData.getTargetUri();
								NLog.i(KTag, "App Link Target URL: " + targetUrl.toString());
						        String promoCode = appLinkData.getPromotionCode();
						        if(promoCode!=null && !promoCode.isEmpty()) {									
									NLog.i(KTag, "promoCode: " + promoCode);
						        	//save to prefs
						        	mPrefsManager.saveAppInvitePromotionCode(promoCode);
						        } else {
						        	NLog.i(KTag, "promoCode is null");		        	
						        }
					        } else {
					        	NLog.i(KTag, "appLinkData is null");
					        }
						}					
					}
			);
	    }
		
    }
    

	/**
	 * Picks where to read the done flag from based on storage permission: without
	 * READ_EXTERNAL_STORAGE it checks the preferences flag, with it the shared setting for this
	 * product, where a missing setting counts as not done. If not done, it sends the registration
	 * with the stored values, which may include an empty code after an earlier clear.
	 */
	public void doRegisterAppInviteEvent(String aCharId) {
    	
		if (!SdkUtils.isPermissionGranted(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			//using SharedPreferences to cache sdk data			
			NLog.d(KTag, "READ_EXTERNAL_STORAGE denied, so use Shared Preferences instead");
			if(mPrefsManager.hasDoneInvites()) {
	        	NLog.d(KTag, "Has done invites.");
			  	return;
			} 
		}  else {
	        //using external storage to cache sdk data		
		  	final SGameSetting setting = mSharedSettingsMgr.getGameSettingFromProductId(ManifestData.getProductId(mActivity));
		  	if(setting!=null)  {
			  	if(setting.hasDoneInvites()) {
		        	NLog.d(KTag, "Has done invites.");
				  	return;
			  	}   
		  	}  
		}
		
		// Ids are stored as longs and sent as decimal strings.
		String serverId = Long.toString(mPrefsManager.loadLastServerId());
		String memberId = Long.toString(mPrefsManager.loadLastUserId());
	    String token = mPrefsManager.loadMgToken();
	    // Build.SERIAL is sent as the device serial number.
	    String serialNumber = Build.SERIAL;

		String promoCode = mPrefsManager.loadAppInvitePromotionCode();
		registerAppInviteEvent(memberId, serverId, aCharId, promoCode, token, serialNumber);
	}

	
	/**
	 * Works like doAppInvite without a character id and without callbacks or done flags. It also
	 * saves the server's promotion code to preferences so testRegisterAppInvite can send it.
	 */
	public void testInitAppInvite() {
		NLog.d(KTag, "doAppInvite() Called");

		String token = mPrefsManager.loadMgToken();
		long serverId = mPrefsManager.loadLastServerId();	
		
		String title = String.format(
				mActivity.getString(SdkUtils.msgConnectingToRaltatec),
				SdkUtils.getPlatformName(mActivity));
		SdkUtils.showLoadingDialog(mActivity, title, false);

		// A null character id is passed to the invite data request.
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mActivity).postAppInviteDataRequestPckg(serverId, null, token, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
			public void OnOkComplete(int aStatusCode, byte[] aResponse) {
				NLog.d(KTag, "OnOkComplete - start");	
				SdkUtils.hideLoadingDialog(mActivity);
				String err = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
				if(err!=null) {
					NLog.e(KTag, "status not valid");
					SdkUtils.showStatusDialog(mActivity, err, false);
				} else {
					AppInvitesResponse res = MgSdkResponseParser.ToResponse(aResponse, AppInvitesResponse.class);
					if(res==null) {
						NLog.e(KTag, "regResponse==null");
						SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.lblCantReadMessage), false);
					} else {
						NLog.d(KTag, "doAppinvite::OnComplete - error: " + res.getError());
						NLog.d(KTag, "doAppinvite::OnComplete - message: " + res.getMessage());
						NLog.d(KTag, "doAppinvite::OnComplete - additional_error_code: " + res.getErrorCode());					
						if(res.getError()==TError.KErrNone.Number()){

							String promotionMessage = ManifestData.getGameName(mActivity);
							if (res.getPromotionMessage()!=null && !res.getPromotionMessage().isEmpty())
								promotionMessage = res.getPromotionMessage();						
							
							NLog.d(KTag, "Saving test promo code: " + res.getPromoCode());

							// Saved before the canShow check, so the code is stored even when no
							// dialog appears.
							mPrefsManager.saveAppInvitePromotionCode(res.getPromoCode());
							
							if (AppInviteDialog.canShow()) {
								
								AppInviteContent content = new AppInviteContent.Builder()
										.setApplinkUrl(res.getAppLinkUrl())
										.setPreviewImageUrl(res.getPreviewImageUrl())
										.setPromotionDetails(
												promotionMessage,
												res.getPromoCode()).build();
								
								AppInviteDialog.show(mActivity, content);
							}
						} else {
							if(res.getError()==TError.KErrUnknown.Number()) {
								SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgErrorServer), false);
							} else {
								if(res.getErrorCode() == -101) {
									SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgPasswordChanged), false);								
								}
								else if(res.getErrorCode() == -102) {
									SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgSignatureTimeout), false);
								} 
								else {
									SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgUnknownProblem), false);
								}							
							}				
						}				
					}
				}
			}
		}));
	}	
	
	/**
	 * Sends the registration at once with the stored promotion code, skipping both done-invite
	 * checks that doRegisterAppInviteEvent makes.
	 */
	public void testRegisterAppInvite() {

	    String serverId = Long.toString(mPrefsManager.loadLastServerId());
		String memberId = Long.toString(mPrefsManager.loadLastUserId());
	    String token = mPrefsManager.loadMgToken();
	    String serialNumber = Build.SERIAL;

	    String promoCode = mPrefsManager.loadAppInvitePromotionCode();
	    registerAppInviteEvent(memberId, serverId, null, promoCode, token, serialNumber);
	}

	
	/**
	 * The host activity must forward its results here for the invite dialog callbacks to fire.
	 * Before the first doAppInvite this does nothing.
	 */
	public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		if(mCallbackManager!=null)
			mCallbackManager.onActivityResult(aRequestCode, aResultCode, aData);
	}
	
}
