/*
 * Runs the SDK's startup exchange with the backend: it looks up the advertising ID on a background
 * thread, stores it, passes it to event tracking, and then posts install data, an initialization
 * request or a push-token update through the OkHttp request factory. doSendInstallData sends
 * install attribution until it is marked as sent, then chains into getInitializationData.
 * getInitializationData stores AI Help settings and reward types and reports the outcome through
 * InitializationManagerListener. doUpdatePushNotificationToken sends a token only when none is
 * stored yet. All paths share one lazily created instance, its current Context, the preferences
 * manager and the list of started calls.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SAIHelp;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.InitResponse;
import id.co.raltatec.android.sdk.core.net.response.InstallResponse;
import id.co.raltatec.android.sdk.core.net.response.MgBaseResponse;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

public class InitializationManager {
    private static final String KTag = "MGSDK.InitializationManager";
    /**
     * Single shared instance. Its mContext is replaced on every getInstance call, so callbacks
     * that run later use the Context passed by the most recent caller, not the one used at
     * creation.
     */
    private static InitializationManager mInstance;
    private Context mContext;
    private SharedPreferencesManager mPrefsManager;

    /**
     * Holds each Call returned by the request factory for requests started by this class.
     */
    private ArrayList<Call> mCallList;

    /**
     * Creates the instance on the first call only. The constructor never assigns mContext, so the
     * assignment below is what sets it, both on creation and on every later call.
     */
    public static InitializationManager getInstance(Context aContext) {
        if (mInstance == null) {
            mInstance = new InitializationManager(aContext);
        }
        mInstance.mContext = aContext;
        return mInstance;
    }

    /**
     * AdMob is initialized only here, and only when the manifest yields a non-null, non-empty
     * AdMob id, so it happens at most once per instance.
     */
    private InitializationManager(Context aContext) {
        mPrefsManager = SharedPreferencesManager.getInstance(aContext);
        mCallList = new ArrayList<>();

        String admobId = ManifestData.getAdMobId(aContext);
        if (admobId != null && admobId.length() > 0) {
            NLog.d(KTag, "Found admob id: " + admobId + ", initializing admob...");
            RewardManager.getInstance(aContext).initializeAdMobInstance();
        }
    }

    /**
     * Asynchronous: the listener gets KErrNone with "" on success, or KErrGeneral with null when
     * response validation fails, parsing returns null, or the server's error code is not KErrNone.
     * The ID lookup runs in doInBackground; saving, tracking and the request start in
     * onPostExecute, on the main thread.
     */
    public void getInitializationData(final InitializationManagerListener aListener) {
        NLog.d(KTag, "getInitializationData() called");
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... values) {
                NLog.d(KTag, "doInBackground()");
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // The advertising-ID lookup blocks, so it runs in doInBackground and not on
                    // the main thread. Any of the three caught failures leaves adInfo null.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String advertId = null;
                // When the lookup failed, adInfo is null and getId throws, which is caught here.
                // advertId then stays null, and that null is what onPostExecute receives.
                try {
                    advertId = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                return advertId;
            }

            @Override
            protected void onPostExecute(String aAdvertId) {
                NLog.d(KTag, "onPostExecute()");
                // The ID, possibly null, is stored before the request is sent, so
                // doUpdatePushNotificationToken can load it later instead of repeating the lookup.
                mPrefsManager.saveAdvertisingId(aAdvertId);
                // Only Activity and Application contexts pick an SDK accessor. Any other Context
                // type, such as a Service, skips the tracking setup but still sends the request.
                if (mContext instanceof Activity) {
                    RaltatecAndroidSdk.getInstance((Activity) mContext).events().setLoggerDeviceTracking(mContext, aAdvertId);
                } else if (mContext instanceof Application) {
                    RaltatecAndroidSdk.getSingleInstance((Application) mContext).events().setLoggerDeviceTracking(mContext, aAdvertId);
                }

                mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext).postMgInitializationRequestPckg(new MgSdkOkHttp3RequestFactory.MOkHttpListener() {

                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        // A non-null string from validateResponse means the status or body was
                        // rejected. Its text is not passed on, and the listener only sees
                        // KErrGeneral.
                        String error = SdkUtils.validateResponse(mContext, aStatusCode, aResponse);
                        if (error != null) {
                            aListener.onInitComplete(TError.KErrGeneral, null);
                        } else {
                            InitResponse responseObj = MgSdkResponseParser.ToResponse(aResponse, InitResponse.class);
                            if (responseObj == null) {
                                NLog.d(KTag, "initResponse == null");
                                aListener.onInitComplete(TError.KErrGeneral, null);
                            } else {
                                NLog.d(KTag, "initializationRequestPckg::OnComplete - error: " + responseObj.getError());
                                NLog.d(KTag, "initializationRequestPckg::OnComplete - message: " + responseObj.getMessage());
                                NLog.d(KTag, "initializationRequestPckg::OnComplete - additional_error_code: " + responseObj.getErrorCode());

                                // Save AI Help data
                                SAIHelp aiHelp = responseObj.getAIHelp();
                                if (aiHelp != null) {
                                    NLog.d(KTag, "initializationRequestPckg::OnComplete - aiHelp.appId: " + aiHelp.getAppId());
                                    // Only whether the key is present is logged; its value is
                                    // never written to the log.
                                    NLog.d(KTag, "initializationRequestPckg::OnComplete - aiHelp.appKey set: " + (aiHelp.getAppKey() != null));
                                    NLog.d(KTag, "initializationRequestPckg::OnComplete - aiHelp.domain: " + aiHelp.getDomain());
                                    NLog.d(KTag, "initializationRequestPckg::OnComplete - aiHelp.status: " + aiHelp.getStatus());
                                    mPrefsManager.saveAIHelpAppId(aiHelp.getAppId());
                                    mPrefsManager.saveAIHelpAppKey(aiHelp.getAppKey());
                                    mPrefsManager.saveAIHelpDomain(aiHelp.getDomain());
                                    mPrefsManager.saveAIHelpStatus(aiHelp.getStatus());
                                }

                                // Reward types are saved only when the server error equals
                                // KErrNone. Any other value, for example 1, reports KErrGeneral
                                // and leaves the stored reward types unchanged.
                                if (responseObj.getError() != TError.KErrNone.Number()) {
                                    aListener.onInitComplete(TError.KErrGeneral, null);
                                } else {
                                    mPrefsManager.saveRewardTypes(responseObj.getRewardTypes());
                                    aListener.onInitComplete(TError.KErrNone, "");
                                }
                            }

                        }

                    }
                }));
            }
        };
        // Starts the background lookup. The network request follows only after onPostExecute runs.
        asyncTask.execute();
    }

    /**
     * The listener is notified once per call: directly with KErrGeneral when the install request
     * fails, or by the chained getInitializationData when it succeeds. Once the referrer is marked
     * as sent, this goes straight to initialization without posting install data.
     */
    public void doSendInstallData(final InitializationManagerListener aListener) {
        NLog.d(KTag, "doSendInstallData() called");

        if(mPrefsManager.hasSentInstallReferrer()){
            NLog.d(KTag, "hasSentInstallReferrer() is true");
            getInitializationData(aListener);
        }else{
            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... values) {
                    NLog.d(KTag, "doInBackground()");
                    AdvertisingIdClient.Info adInfo = null;
                    try {
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    String advertId = null;
                    try {
                        advertId = adInfo.getId();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    return advertId;
                }

                @Override
                protected void onPostExecute(final String aAdvertId) {
                    NLog.d(KTag, "onPostExecute()");
                    mPrefsManager.saveAdvertisingId(aAdvertId);
                    if (mContext instanceof Activity) {
                        RaltatecAndroidSdk.getInstance((Activity) mContext).events().setLoggerDeviceTracking(mContext, aAdvertId);
                    } else if (mContext instanceof Application) {
                        RaltatecAndroidSdk.getSingleInstance((Application) mContext).events().setLoggerDeviceTracking(mContext, aAdvertId);
                    }

                    String deviceManufacturer = Build.MANUFACTURER;
                    String deviceModel = Build.MODEL;
                    String deviceBrand = Build.BRAND;
                    String deviceProduct = Build.PRODUCT;
                    String osVersionName = SdkUtils.getOsVersionName();
                    int osVersionCode = Build.VERSION.SDK_INT;

                    // The referrer is read from preferences. A null or empty value is only logged,
                    // and the utm lookups below still run with it.
                    String decodedReferrer = mPrefsManager.loadInstallReferrer();
                    if (decodedReferrer == null || decodedReferrer.isEmpty()) {
                        NLog.d(KTag, "decodedReferrer is null");
                    }

                    // Only the campaign and source are sent; medium, content and term are only
                    // logged.
                    String utmCampaign = SdkUtils.getQueryParameter(decodedReferrer, "utm_campaign");
                    String utmSource = SdkUtils.getQueryParameter(decodedReferrer, "utm_source");
                    String utmMedium = SdkUtils.getQueryParameter(decodedReferrer, "utm_medium");
                    String utmContent = SdkUtils.getQueryParameter(decodedReferrer, "utm_content");
                    String utmTerm = SdkUtils.getQueryParameter(decodedReferrer, "utm_term");

                    // When the referrer has no utm_source, the market named in the manifest is
                    // used instead. For example, "utm_campaign=x" alone sends campaign "x" with
                    // the manifest market as its source.
                    if (utmSource == null || utmSource.isEmpty()) {
                        utmSource = ManifestData.getMarket(mContext);
                    }

                    // Logged at info level so attribution values stay visible where debug output
                    // is filtered.
                    NLog.i(KTag, "utmSource: " + utmSource + ", utmCampaign: " + utmCampaign + ", utmMedium: " + utmMedium + ", utmContent: " + utmContent + ", utmTerm: " + utmTerm);
                    NLog.d(KTag, "device_manufacturer: " + deviceManufacturer + ", device_model: " + deviceModel + ", device_brand: " + deviceBrand + ", device_product: " +
                            deviceProduct + ", os_version_name: " + osVersionName + ", os_version_code: " + osVersionCode + ", ga_id: " + aAdvertId);

                    // Arguments are positional, and model comes before manufacturer here. Any
                    // reordering must match the factory's parameter list, or the fields are sent
                    // swapped.
                    mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext).postMgInstallDataRequestPckg(utmCampaign, utmSource, deviceModel, deviceManufacturer, deviceBrand, deviceProduct, osVersionCode, osVersionName, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                        @Override
                        public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                            String error = SdkUtils.validateResponse(mContext, aStatusCode, aResponse);
                            if (error != null) {
                                aListener.onInitComplete(TError.KErrGeneral, null);
                            } else {
                                InstallResponse responseObj = MgSdkResponseParser.ToResponse(aResponse, InstallResponse.class);

                                if (responseObj == null) {
                                    NLog.d(KTag, "installResponse == null");
                                    aListener.onInitComplete(TError.KErrGeneral, null);
                                } else {
                                    NLog.d(KTag, "sendInstallDataRequest::OnComplete - error: " + responseObj.getError());
                                    NLog.d(KTag, "sendInstallDataRequest::OnComplete - message: " + responseObj.getMessage());
                                    if (responseObj.getInstall() != null) {
                                        NLog.d(KTag, "sendInstallDataRequest::OnComplete - install_id: " + responseObj.getInstall().getInstallId());
                                        NLog.d(KTag, "sendInstallDataRequest::OnComplete - is_valid: " + responseObj.getInstall().isValid());
                                    }
                                    NLog.d(KTag, "sendInstallDataRequest::OnComplete - additional_error_code: " + responseObj.getErrorCode());

                                    if (responseObj.getError() != TError.KErrNone.Number()) {
                                        aListener.onInitComplete(TError.KErrGeneral, null);
                                    } else {
                                        // The install ID is stored only when it is non-null and
                                        // non-empty, so an empty reply never replaces an ID saved
                                        // earlier.
                                        if (responseObj.getInstall() != null && responseObj.getInstall().getInstallId() != null && !responseObj.getInstall().getInstallId().isEmpty()) {
                                            mPrefsManager.saveInstallId(responseObj.getInstall().getInstallId());
                                        }

                                        // The install counts as sent only when an advertising ID
                                        // was found and the server returns isValid equal to 1.
                                        // With a null ID or isValid 0, the flag stays unset and
                                        // the next doSendInstallData call posts install data
                                        // again.
                                        if (aAdvertId != null && !aAdvertId.isEmpty() && responseObj.getInstall() != null && responseObj.getInstall().isValid() == 1) {
                                            mPrefsManager.saveSentInstallReferrer(true);
                                        }

                                        // Initialization starts only after a successful install
                                        // response, so on any install failure the listener gets
                                        // KErrGeneral and no initialization request is made.
                                        getInitializationData(aListener);
                                    }
                                }
                            }
                        }
                    }));

                }
            };
            asyncTask.execute();
        }


    }


    /**
     * Fire-and-forget: no listener is called. The token is stored only after the server answers
     * with KErrNone, so a failed send leaves the stored token empty and the next call tries again.
     */
    public void doUpdatePushNotificationToken(final String aFcmToken) {
        NLog.d(KTag, "doUpdatePushNotificationToken() called");

        // A null or empty token is rejected before any preference lookup or network work.
        if (aFcmToken == null || aFcmToken.isEmpty()) {
            NLog.d(KTag, "aFcmToken is null or empty == invalid");
            return;
        }

        String oldToken = mPrefsManager.loadPushToken();
        // Once a send has succeeded, repeating the same token returns here without a request.
        if (aFcmToken.equals(oldToken)) {
            NLog.d(KTag, "aFcmToken is equals with older token, ignore update");
            return;
        }

        // A token is sent only while none is stored. For example, with "A" stored, a new token "B"
        // is not sent and falls through to the log in the else branch.
        if (oldToken == null || oldToken.isEmpty()) {
            NLog.d(KTag, "oldToken=" + oldToken);
            NLog.d(KTag, "oldToken is updated with newToken=" + aFcmToken);

            String advertisingId = mPrefsManager.loadAdvertisingId();
            // Without a stored advertising ID, the background lookup runs first, as in the other
            // flows, and the token is posted from onPostExecute. With one stored, the token is
            // posted at once.
            if (advertisingId == null || advertisingId.isEmpty()) {

                AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... values) {
                        NLog.d(KTag, "doInBackground()");
                        AdvertisingIdClient.Info adInfo = null;
                        try {
                            // Same blocking lookup as in getInitializationData. Any failure yields
                            // a null ID, which is still saved and passed to tracking.
                            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        String advertId = null;
                        try {
                            advertId = adInfo.getId();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        return advertId;
                    }

                    @Override
                    protected void onPostExecute(String aAdvertId) {
                        NLog.d(KTag, "onPostExecute()");
                        mPrefsManager.saveAdvertisingId(aAdvertId);
                        if (mContext instanceof Activity) {
                            RaltatecAndroidSdk.getInstance((Activity) mContext).events().setLoggerDeviceTracking(mContext, aAdvertId);
                        } else if (mContext instanceof Application) {
                            RaltatecAndroidSdk.getSingleInstance((Application) mContext).events().setLoggerDeviceTracking(mContext, aAdvertId);
                        }

                        // This callback matches the direct-post callback below. Keep both in step
                        // when changing how a successful response is handled.
                        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext).postUpdatePushTokenRequestPckg(aFcmToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {

                            @Override
                            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                                String error = SdkUtils.validateResponse(mContext, aStatusCode, aResponse);
                                if (error != null) {
                                    NLog.d(KTag, "status invalid");
                                } else {
                                    MgBaseResponse responseObj = MgSdkResponseParser.ToResponse(aResponse, MgBaseResponse.class);
                                    if (responseObj == null) {
                                        NLog.d(KTag, "installResponse == null");
                                    } else {
                                        NLog.d(KTag, "doUpdatePushNotificationToken::OnComplete - error: " + responseObj.getError());
                                        NLog.d(KTag, "doUpdatePushNotificationToken::OnComplete - message: " + responseObj.getMessage());
                                        NLog.d(KTag, "doUpdatePushNotificationToken::OnComplete - additional_error_code: " + responseObj.getErrorCode());

                                        if (responseObj.getError() == TError.KErrNone.Number()) {
                                            NLog.d(KTag, "doUpdatePushNotificationToken::OnComplete success");
                                            // Saving the token here is what later makes a repeat
                                            // of the same token return early and a different token
                                            // go unsent.
                                            mPrefsManager.savePushToken(aFcmToken);
                                        }
                                    }
                                }

                            }
                        }));
                    }
                };
                asyncTask.execute();

            } else {
                // The advertising ID is already stored, so no background lookup is needed before
                // posting.
                mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext).postUpdatePushTokenRequestPckg(aFcmToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {

                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        String error = SdkUtils.validateResponse(mContext, aStatusCode, aResponse);
                        // Validation failures are only logged and nothing is stored, so a later
                        // call sends the token again.
                        if (error != null) {
                            NLog.d(KTag, "status invalid");
                        } else {
                            MgBaseResponse responseObj = MgSdkResponseParser.ToResponse(aResponse, MgBaseResponse.class);
                            if (responseObj == null) {
                                NLog.d(KTag, "installResponse == null");
                            } else {
                                NLog.d(KTag, "doUpdatePushNotificationToken::OnComplete - error: " + responseObj.getError());
                                NLog.d(KTag, "doUpdatePushNotificationToken::OnComplete - message: " + responseObj.getMessage());
                                NLog.d(KTag, "doUpdatePushNotificationToken::OnComplete - additional_error_code: " + responseObj.getErrorCode());

                                if (responseObj.getError() == TError.KErrNone.Number()) {
                                    NLog.d(KTag, "doUpdatePushNotificationToken::OnComplete success");
                                    mPrefsManager.savePushToken(aFcmToken);
                                }
                            }

                        }

                    }
                }));
            }

        } else {
            // A stored token already exists and differs from the new one; only a log line is
            // written and nothing is sent.
            NLog.d(KTag, "fcm token is not updated");
        }
    }
}
