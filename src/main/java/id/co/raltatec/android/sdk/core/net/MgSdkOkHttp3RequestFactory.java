/*
 * Builds signed form requests for the SDK's backend endpoints and sends them asynchronously
 * through OkHttp, handing each result to a MOkHttpListener. A single instance, created by
 * getInstance, derives every endpoint URL from the platform API address read through ManifestData.
 * Each public method fills an insertion-ordered map of fields and passes it through signParams,
 * which adds app_id, timestamp and a sign computed over the field values. The map is then posted
 * as a form, sent as a GET query, or returned inside a signed URL for a web page. okHttp attaches
 * per-request headers built from app, device and stored user data, picks a client with longer
 * timeouts for express top-up, and delivers the status code and body on the main thread.
 */
package id.co.raltatec.android.sdk.core.net;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.NCryptoUtils;
import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.NNetUtils;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.SupportedPlatforms;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds no per-request state: every request method builds its own parameter map and headers, so
 * the only shared state is the singleton, the base client and the URL fields written once by
 * initApiAddress.
 */
public class MgSdkOkHttp3RequestFactory {

	private static final String KTag = "MGSDK.MgSdkOkHttp3Request";
	private static final String KContentTypeHeader = "Content-Type";
	private static final String KVersionHeaderName = "MGSDK-Version";
	private static final String KAnalyticsAuthHeaderName = "Analytics-Auth";
	private static final String KAnalyticsUserHeaderName = "Analytics-User";
	private static final String KAuthorizationHeaderName = "Authorization";
	private static final String KCacheControl = "Cache-Control";
	private static final String KContentTypeValue = "application/x-www-form-urlencoded";
	/**
	 * Takes seventeen placeholders, filled positionally by constructVersionHeader, so adding or
	 * reordering a field means changing both places together. The second slot is %d and needs an
	 * integral value; anything else makes String.format throw, which constructVersionHeader turns
	 * into a null header.
	 */
	private static final String KVersionHeaderTemplate = "versionName=%s; versionCode=%d; pid=%s; gver=%s; gverid=%s; loc=%s; did=%s; dmid=%s; dbid=%s; dpid=%s; osv=%s; osvid=%s; uid=%s; svr=%s; tim=%s; installId=%s; advid=%s";

	/**
	 * Set by the first getInstance call and never replaced, so every later caller shares this
	 * instance and its URL fields.
	 */
	private static MgSdkOkHttp3RequestFactory mInstance = null;

	/**
	 * Only the application context is kept, so the long-lived singleton does not hold on to
	 * whatever activity or service was passed to getInstance.
	 */
	private final Context mContext;
	/**
	 * Base client that getClient and getBillingClient copy with newBuilder; OkHttp copies made
	 * that way share the base client's connection pool and dispatcher.
	 */
	private OkHttpClient mOkHttpClient;

	/**
	 * Default host that initApiAddress overwrites during getInstance; every endpoint field below
	 * stays null until that call has run.
	 */
	private String KHost = "https://api.sdk-platform.example/v1";
	private String KMgTokenAuthenticationUrl;
	private String KMgMemberProfileUrl;
	private String KMgAuthenticationUrl;
	private String KFbAuthenticationUrl;
	private String KGpAuthenticationUrl;
	private String KAkAuthenticationUrl;
	private String KLineAuthenticationUrl;
	private String KRegistrationUrl;
	private String KPasswordResetRequestUrl;
	private String KUpdateCredentialsUrl;
	private String KGetSecretQuestionUrl;
	private String KMgContactSupportUrl;
	private String KMgTopupHistoryUrl;
	private String KMgBindFacebookUrl;
	private String KMgBindAccountKitUrl;
	private String KMgAppInvitesInitUrl;
	private String KMgAppInvitesExecuteUrl;
	private String KMgUpdatePushTokenUrl;

	private String KServerSelectionUrl;
	private String KServerListUrl;
	private String KClientUpdateCheckUrl;
	private String KMgFetchSupportedChannelUrl;
	private String KMgInstallGameRequestUrl;
	private String KMgInitSdkRequestUrl;
	private String KMgNotifyRewardRequestUrl;
	private String KMgCheckRewardAvailableRequestUrl;
	private String KMgNotifyRewardSuccessRequestUrl;
	private String KMgEULAUrl;
	private String KTopupInitiationRequestUrl;
	private String KExpressTopupRequestUrl;
	private String KBillingRatesRequestUrl;
	private String KTopupOtherWebUrl;
	private String KSupportedDialingCodeRequestUrl;
	private String KCashOutOperatorRequestUrl;
	private String KExecuteCashOutRequestUrl;


	/**
	 * Private so instances come only from getInstance, which also runs initApiAddress; an instance
	 * built any other way would have null endpoint URLs.
	 */
	private MgSdkOkHttp3RequestFactory(Context context) {
		mContext = context.getApplicationContext();
		mOkHttpClient = new OkHttpClient();
	}
	
	/**
	 * Only the first call uses its context, both to build the instance and to read the platform
	 * API address; later calls return the existing instance and ignore the argument.
	 */
	public static MgSdkOkHttp3RequestFactory getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new MgSdkOkHttp3RequestFactory(context);
			String apiAddress = ManifestData.getPlatform(context).getApiAddress();
			mInstance.initApiAddress(apiAddress);
		}
		
		return mInstance;
	}


	/**
	 * Each endpoint is the API address with a fixed path appended, with no separator check, so the
	 * address must not end in a slash. For an address H, KServerListUrl becomes H +
	 * "/game/server/list". okHttp compares URLs against KExpressTopupRequestUrl by reference, so
	 * callers must pass these field instances themselves.
	 */
	private void initApiAddress(String apiAddress) {
		KHost = apiAddress;
		KMgTokenAuthenticationUrl = KHost + "/member";
		KMgMemberProfileUrl = KHost + "/member/profile";
		KMgAuthenticationUrl = KHost + "/member/auth";
		KFbAuthenticationUrl = KHost + "/member/facebook";
		KGpAuthenticationUrl = KHost + "/member/googleplus";
		KAkAuthenticationUrl = KHost + "/member/fbAccountKit";
		KRegistrationUrl = KHost + "/member/register";
		KPasswordResetRequestUrl = KHost + "/member/forgotpassword";
		KUpdateCredentialsUrl = KHost + "/member/credentials/update";
		KGetSecretQuestionUrl = KHost + "/member/getSecretQuestion";
		KMgContactSupportUrl = KHost + "/member/support";
		KMgTopupHistoryUrl = KHost + "/member/topupHistory";
		KMgBindFacebookUrl = KHost + "/member/bindFacebook";
		KMgBindAccountKitUrl = KHost + "/member/bindFbAccountKit";
		KMgAppInvitesInitUrl = KHost + "/member/invite/init";
		KMgAppInvitesExecuteUrl = KHost + "/member/invite/execute";
		KMgUpdatePushTokenUrl = KHost + "/member/update/pushToken";

		KServerListUrl = KHost + "/game/server/list";
		KServerSelectionUrl = KHost + "/game/server/login";
		KClientUpdateCheckUrl = KHost + "/game/client/update";
		KMgInitSdkRequestUrl = KHost + "/game/init";
		KMgInstallGameRequestUrl = KHost + "/game/install";
		KMgNotifyRewardRequestUrl = KHost + "/game/reward";
		KMgCheckRewardAvailableRequestUrl = KHost + "/game/checkReward";
		KMgNotifyRewardSuccessRequestUrl = KHost + "/game/checkReward/success";

		KTopupInitiationRequestUrl = KHost + "/billing/topup/init";
		KExpressTopupRequestUrl = KHost + "/billing/topup/express";
		KBillingRatesRequestUrl = KHost + "/billing/rates";
		KTopupOtherWebUrl = KHost + "/billing/product/other";
		KMgFetchSupportedChannelUrl = KHost + "/billing/product/channels";
		KSupportedDialingCodeRequestUrl = KHost + "/cashout/countrycodes";
		KCashOutOperatorRequestUrl = KHost + "/cashout/operators";
		KExecuteCashOutRequestUrl = KHost + "/cashout/execute";

		KLineAuthenticationUrl = KHost + "/member/line";
		KMgEULAUrl = KHost + "/game/eula";
	}

	/**
	 * Collects host app version, product id, default locale country, device model, manufacturer,
	 * brand and product, OS version, the last stored user and server ids, a seconds timestamp, and
	 * the stored install and advertising ids into one header value. Any exception, including a
	 * format mismatch with the template, is logged and yields null.
	 */
	private String constructVersionHeader() {
		String s = null;

		try {
			SharedPreferencesManager pref = SharedPreferencesManager.getInstance(mContext);
			String gameVersionName = NAppUtils.GetVersionName(mContext);
			int gameVersionCode = NAppUtils.GetVersionCode(mContext);
			String productId = Long.toString(ManifestData.getProductId(mContext));
			String locale = Locale.getDefault().getCountry();
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			String deviceBrand = Build.BRAND;
			String deviceProduct = Build.PRODUCT;
			String osVersionName = SdkUtils.getOsVersionName(); // API level code name
			String osVersionCode = String.valueOf(Build.VERSION.SDK_INT); // API level
			String memberId = Long.toString(pref.loadLastUserId());
			String serverId = Long.toString(pref.loadLastServerId());
			long milliTs = NDateTimeUtils.GetCurrentDateTime();
			// Converts milliseconds to whole seconds with rounding rather than truncation: 12,499
			// ms gives 12 and 12,500 ms gives 13. signParams uses the same conversion, so the
			// header and the sign timestamp normally agree.
			long secTs = Math.round(milliTs / 1000.0);
			String timestamp = String.valueOf(secTs);
			String advertisingId = pref.loadAdvertisingId();
			String installerId = pref.loadInstallId();
			// Argument order must follow the template slots exactly: model fills did, manufacturer
			// fills dmid, brand fills dbid and product fills dpid, and the install id comes before
			// the advertising id.
			s = String.format(
				KVersionHeaderTemplate, 
				Constants.KVersionName, 
				Constants.KVersionCode,
				productId,
				gameVersionName, 
				gameVersionCode, 
				locale, 
				model, 
				manufacturer,
				deviceBrand,
				deviceProduct,
				osVersionName, 
				osVersionCode, 
				memberId,
				serverId,
				timestamp,
				installerId,
				advertisingId
			);
			
			NLog.d(KTag, "version: " + s);
		} catch (Exception e) {
			NLog.e(KTag, "Failed to extract version from manifest.", e);
			// A null result reaches getHeaders, where Headers.Builder.add rejects null values by
			// throwing; okHttp's outer catch then reports the request as failed with -1.
			s = null;
		}
		
		return s;
	}
	
	/**
	 * Called once per request, so the version header carries a fresh timestamp each time. The same
	 * version string is sent both as the version header and as the Authorization header.
	 */
	private Headers getHeaders() {
		String version = constructVersionHeader();
		// Both analytics values come from the SDK's events object at request time; a null from
		// either makes the header builder throw, which okHttp reports as status -1.
		String analyticsAuth = RaltatecAndroidSdk.getEvents().getAnalyticsAuthHeader();
		String analyticsUser = RaltatecAndroidSdk.getEvents().getAnalyticsUserParameter();
		return new Headers.Builder()
		.add(KContentTypeHeader, KContentTypeValue)
		.add(KVersionHeaderName, version)
		.add(KAnalyticsAuthHeaderName, URLDecoder.decode(analyticsAuth))
		.add(KAnalyticsUserHeaderName, analyticsUser)
		.add(KCacheControl, "no-cache")
		.add(KAuthorizationHeaderName, version)
		.build();
	}
	
	/**
	 * Builds a new client copy on every request, with the standard connect, read and write
	 * timeouts and caching disabled. Because the copy shares the base client's pool, building it
	 * per call does not open new connection pools.
	 */
	private OkHttpClient getClient() {
		NLog.d(KTag, "set connection timeout: " + "15000" + "ms");
		return mOkHttpClient.newBuilder()
				.connectTimeout(Constants.KMgHttpConnectionTimeout, TimeUnit.MILLISECONDS)
				.readTimeout(Constants.KMgHttpReadTimeout, TimeUnit.MILLISECONDS)
				.writeTimeout(Constants.KMgHttpWriteTimeout, TimeUnit.MILLISECONDS)
				.cache(null)
				.build();
	}	

	/**
	 * Uses the top-up connect and read timeouts but keeps the general write timeout; okHttp picks
	 * this client only for the express top-up URL.
	 */
	private OkHttpClient getBillingClient() {
		NLog.d(KTag, "set connection timeout: " + "15000" + "ms");
		return mOkHttpClient.newBuilder()
				.connectTimeout(Constants.KMgTopupHttpConnectionTimeout, TimeUnit.MILLISECONDS)
				.readTimeout(Constants.KMgTopupHttpReadTimeout, TimeUnit.MILLISECONDS)
				.writeTimeout(Constants.KMgHttpWriteTimeout, TimeUnit.MILLISECONDS)
				.cache(null)
				.build();
	}	


	/**
	 * Variant without a form body. It is used by the GET path, where parameters have already been
	 * folded into the URL; a POST through it would reach the entry-set loop with a null map.
	 */
	private Call okHttp(
			HttpMethod aMethod,
			String aUrl,
			String aLastUpdate,
			Map<String, String> aAdditionalAuthorizationParam,
			final MOkHttpListener aListener
	) {
		return okHttp(aMethod, aUrl, null, aLastUpdate, aAdditionalAuthorizationParam, aListener);
	}

	/**
	 * Builds the request, picks a client, enqueues the call and returns it so the caller can
	 * cancel. The listener is called once on the main thread, except when setup itself throws:
	 * then it is called directly on the caller's thread and null is returned.
	 */
	private Call okHttp(
			HttpMethod aMethod,
			final String aUrl,
			Map<String, String> aParams,
			String aLastUpdate,
			Map<String, String> aAdditionalAuthorizationParam,
			final MOkHttpListener aListener
	) {
		Call call = null;
		
		try {
			final Request.Builder req = new Request.Builder();

			// Only POST gets a body; a GET is sent with no body, its parameters already in the
			// URL. For POST, aParams must be non-null since it is iterated directly.
			if (aMethod == HttpMethod.POST) {

				FormBody.Builder formBody = new FormBody.Builder();
				for (Map.Entry<String, String> param : aParams.entrySet()) {
					NLog.d(KTag, "params: " + param.getKey());
					// FormBody form-encodes each key and value. OkHttp 3's FormBody.Builder
					// rejects a null value by throwing, so a null field from a caller fails here
					// and is reported as -1 by the outer catch.
					formBody.add(param.getKey(), param.getValue());
				}

				req.post(formBody.build());
			}

			// Request.Builder.url throws IllegalArgumentException for text that is not an http or
			// https URL; that also ends in the outer catch.
			req.url(aUrl);
			// headers() replaces the whole header set, so it must come before cacheControl below,
			// which would otherwise be wiped out.
			req.headers(getHeaders());

			// Setting cache control overwrites the Cache-Control header from getHeaders;
			// FORCE_NETWORK renders as "no-cache", so the header value stays the same while the
			// request is also marked to skip any cache.
			req.cacheControl(CacheControl.FORCE_NETWORK);


			final Request request = req.build();

			// Captured on the caller's thread and read in both callbacks, so the logged response
			// time covers queueing plus the network round trip.
			final long startTime = System.currentTimeMillis();

			// top-up execution may take longer, so it uses the client with longer timeouts
			if (aUrl == KExpressTopupRequestUrl) {
				call = getBillingClient().newCall(request);
			} else {
				call = getClient().newCall(request);
			}

			// enqueue returns at once; OkHttp runs the call on its dispatcher threads and invokes
			// exactly one of onFailure or onResponse there.
			call.enqueue(new Callback() {

				// Created when the callback object is built on the caller's thread; getMainLooper
				// works from any thread, so listener calls always land on the main thread.
				final Handler mainHandler = new Handler(Looper.getMainLooper());

				@Override
				public void onFailure(Call call, final IOException e) {

					long endTime = System.currentTimeMillis();
					NLog.d(KTag, "response time: " + (endTime - startTime));
					NLog.d(KTag, "onFailure: " + aUrl);
					NLog.d(KTag, "IOException: " + e.toString());
                    e.printStackTrace();
                    if (aListener != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// Failures carry a one-byte array holding a single zero, not an
								// empty array, so listeners must rely on the status code rather
								// than the body length.
								aListener.OnOkComplete(-1, new byte[] {0});
							}
						});
                    }
				}

				@Override
				public void onResponse(Call call, final Response response) throws IOException {

					long endTime = System.currentTimeMillis();
					NLog.d(KTag, "response time: " + (endTime - startTime));
					NLog.d(KTag, "onResponse: " + aUrl);
					NLog.d(KTag, "statusCode: " + response.code());
					NLog.d(KTag, "isSuccessful: " + response.isSuccessful());
					NLog.d(KTag, "message: " + response.message());
					NLog.d(KTag, "header: ");
					// Logs every response header name with its list of values; toMultimap groups
					// repeated headers under one key.
					Set<Entry<String, List<String>>> headerEntrySet = response.headers().toMultimap().entrySet();
					for (Map.Entry<String, List<String>> header : headerEntrySet) {
						NLog.d(KTag, "  " + header.getKey() + "=" + header.getValue().toString());
					}

					if (aListener != null) {
                        try {
							final int code = response.code();
							// The body is read fully on this background thread before posting,
							// because the response is closed right after this block and could no
							// longer be read from the main thread.
							final byte[] body = response.body().source().readByteArray();

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
										// If the listener throws while handling a real response,
										// it is called a second time with -1, so a listener can
										// see two calls for one request.
										aListener.OnOkComplete(code, body);
									} catch (Exception e) {
										NLog.d(KTag, "Exception1: " + e.getMessage());
										aListener.OnOkComplete(-1, new byte[] {0});
									}
                                }
                            });
                        } catch (Exception e) {
                            // Reading the body failed, for example a connection dropped mid-body,
                            // so the status already read is discarded and -1 is reported.
                            NLog.d(KTag, "Exception2: " + e.getMessage());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
									aListener.OnOkComplete(-1, new byte[] {0});
                                }
                            });
                        }

                    }
					// Closes the response after the body bytes were copied, releasing the
					// connection back to the pool; this runs whether or not a listener was given.
					response.close();
				}
			});
		} catch (Exception e) {
			// Reached when building or enqueuing the request throws, such as a null header value,
			// a null form value or a malformed URL. The listener is then called synchronously on
			// the caller's thread, not through the main handler.
			NLog.d(KTag, "okHttpGet Exception: " + aUrl);
			NLog.d(KTag, "Exception: " + e.toString());
            e.printStackTrace();
            call = null;
            if (aListener != null) {
				aListener.OnOkComplete(-1, new byte[] {0});
			}
		}
		
		return call;
	}

	/**
	 * Asynchronous GET OkHttp request with OkHttpListener as a callback. This method will return the okhttp call instance
	 * so that the caller can cancel the request.
	 * @param aUrl
	 * @param aListener
	 */
	private Call okHttpGet(String aUrl, MOkHttpListener aListener) {
		return okHttpGet(aUrl, null, aListener);
	}

	/**
	 * Asynchronous GET OkHttp request with OkHttpListener as a callback. This method will return the okhttp call instance
	 * so that the caller can cancel the request.
	 * @param aUrl
	 * @param aParams
	 * @param aListener
	 */
	private Call okHttpGet(String aUrl, Map<String, String> aParams, MOkHttpListener aListener) {
		return okHttpGet(aUrl, aParams, null, null, aListener);
	}

	/**
	 * Asynchronous GET OkHttp request with OkHttpListener as a callback. This method will return the okhttp call instance
	 * so that the caller can cancel the request.
	 * @param aUrl
	 * @param aParams
	 * @param aLastUpdate
	 * @param aAdditionalAuthorizationParam
	 * @param aListener
	 */
	private Call okHttpGet(
		String aUrl,
		Map<String, String> aParams,
		String aLastUpdate,
		Map<String, String> aAdditionalAuthorizationParam,
		MOkHttpListener aListener
	) {
		// Appends the encoded parameters as a query. {a=1, b=x y} becomes url?a=1&b=x+y& with a
		// trailing ampersand left by processGetParams; an already present query string in aUrl is
		// not merged.
		if(aParams != null) {
			aUrl = String.format("%s?%s", aUrl, processGetParams(aParams));
		}

		NLog.d(KTag, "okHttpGet: "+aUrl);

		// Sent with no form body; okHttp takes the URL, including its query, exactly as built
		// here.
		return okHttp(HttpMethod.GET, aUrl, aLastUpdate, aAdditionalAuthorizationParam, aListener);
	}
	
	private Call okHttpPost(
		String aUrl,
		Map<String, String> aParams,
		final MOkHttpListener aListener
	) {
		// Shorthand used by every public POST method in this class, all of which pass a map
		// already filled by signParams.
		return okHttpPost(aUrl, aParams, null, null, aListener);
	}
	
	private Call okHttpPost(
			String aUrl,
			Map<String, String> aParams,
			String aLastUpdate,
			Map<String, String> aAdditionalAuthorizationParam,
			final MOkHttpListener aListener
		) {
		NLog.d(KTag, "okHttpPost: " + aUrl);
		// Logs the URL only; parameter names, but not values, are logged later inside okHttp.
		return okHttp(HttpMethod.POST, aUrl, aParams, aLastUpdate, aAdditionalAuthorizationParam, aListener);
	}

	/**
	 * Makes no network call: the signed fields, including token and sign when present, become the
	 * query string of a URL handed back to the caller for a web page.
	 */
	private String getSignedUrl(String aUrl, LinkedHashMap<String, String> aParamList) {
		return aUrl + "?" + processGetParams(aParamList);
	}
	
	/**
	 * Keys are inserted as given and only values are URL-encoded with UTF-8. Entries with an empty
	 * key are skipped, a null value is sent as the text "null", and each pair ends with "&". A
	 * null or empty map yields an empty string.
	 */
	private String processGetParams(Map<String, String> aParamList) {
		String query = "";
		if (aParamList != null) {
			for (Map.Entry<String, String> entry : aParamList.entrySet()) {
			    try {
					String key = entry.getKey();
					if (!"".equals(key)) {
						String val = entry.getValue();
						if (val == null) {
							val = "null";
						}
						// URLEncoder form-encodes, so a space becomes "+" and "&" becomes %26;
						// {name="a&b c"} yields "name=a%26b+c&".
						query += String.format("%s=%s&", key, URLEncoder.encode(val, "UTF-8"));
					}
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		return query;
	}

	/**
	 * Adds fields to the given map and returns that same map, or null when given null. The sign
	 * covers values only, not keys, joined in insertion order, so the order of put calls in each
	 * request method is part of the signature.
	 */
	private static LinkedHashMap<String, String> signParams(Context aContext, LinkedHashMap<String, String> aParams) {
		LinkedHashMap<String, String> signedParams = null;
		
		if (aParams == null) {
			//do nothing
		} else {
			signedParams = aParams;
			
			long milliTs = NDateTimeUtils.GetCurrentDateTime();
			long secTs = Math.round(milliTs / 1000.0);
			String timestamp = String.valueOf(secTs);

			String plainText = "";
			// A null value is appended as the text "null" by string concatenation, matching what
			// processGetParams sends for null in a query.
			Iterator<Entry<String, String>> it = signedParams.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, String> entry = it.next();
				plainText += entry.getValue();
			}

			String advertisingId = SharedPreferencesManager.getInstance(aContext).loadAdvertisingId();
			// advert_id is sent and signed only when a non-empty advertising id is stored;
			// otherwise the field is absent.
			if (advertisingId != null && !advertisingId.isEmpty()) {
				signedParams.put("advert_id", advertisingId);
				plainText += advertisingId;
			}

			plainText += timestamp;
			// The app secret is appended after the timestamp and used only inside the signed text;
			// it is never added to the map. For {token=t1}, advertising id A, timestamp 13 and
			// secret S, the signed text is "t1A13S".
			plainText += ManifestData.getAppSecret(aContext);
			
			// app_id, timestamp and sign are added after the plain text is built, so their keys
			// are not in the signed text; the timestamp value is, through the append above.
			signedParams.put("app_id", ManifestData.getAppId(aContext));
			signedParams.put("timestamp", timestamp);
			
			String sign = NCryptoUtils.Md5(plainText);
			// The sign is whatever NCryptoUtils.Md5 returns for the joined text, sent as the last
			// field of the request.
			signedParams.put("sign", sign);
		}

		return signedParams;
	}

	/**
	 * Request to authenticate user using MG Token. The token is obtained by communicating to the game server through the host application.
	 * Authentication Callback object must be set before making the request.
	 */
	public Call postMgTokenAuthenticationRequestPckg(String aMgToken, MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		// The token is the only caller field, so the signed text is the token, then any
		// advertising id, the timestamp and the secret.
		params.put("token", aMgToken);

		params = signParams(mContext, params);

		NLog.d(KTag, "postReadCount: " + KMgTokenAuthenticationUrl);
		return okHttpPost(KMgTokenAuthenticationUrl, params, aListener);
	}

	/**
	 * Request to authenticate user and obtain MG Token. Authentication Callback object must be set before making the
	 * request.
	 *
	 * @param aUsername Username.
	 * @param aPassword Password.
	 */
	public Call postMgAuthenticationRequestPckg(String aUsername, String aPassword, MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<>();

		params.put("username", aUsername);
		// Username and password are both part of the signed text and are sent as form fields in
		// the POST body.
		params.put("password", aPassword);

		params = signParams(mContext, params);

		return okHttpPost(KMgAuthenticationUrl, params, aListener);
	}

	/**
	 * Request to authenticate user using Facebook account. Authentication Callback object must be set before making the
	 * request.
	 */
	
	public Call postFbAuthenticationRequestPckg(String aAccessToken, MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("access_token", aAccessToken);
		// ref_product carries the product id from the manifest and follows the access token in the
		// signed order.
		params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));

		params = signParams(mContext, params);

		return okHttpPost(KFbAuthenticationUrl, params, aListener);
	}

	/**
	 * Request to authenticate user using Google account. Authentication Callback object must be set before making the
	 * request.
	 */
	public Call postGpAuthenticationRequestPckg(String aAccessToken, MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("access_token", aAccessToken);
		params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));

		params = signParams(mContext, params);

		return okHttpPost(KGpAuthenticationUrl, params, aListener);
	}

	/**
	 * Request to authenticate user using LINE account. Authentication Callback object must be set before making the
	 * request.
	 */
	public Call postLineAuthenticationRequestPckg(String aAccessToken, MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("access_token", aAccessToken);
		// Same fields and order as the other access-token logins; only the endpoint differs.
		params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));

		params = signParams(mContext, params);

		return okHttpPost(KLineAuthenticationUrl, params, aListener);
	}

	/**
	 * Request to register a new account. Authentication Callback object must be set before making the request.
	 */
	public Call postRegistrationRequestPckg(
			String aUsername, 
			String aPassword,
			String aEmail,
			final MOkHttpListener aListener
	) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		params.put("username", aUsername);
		params.put("password", aPassword);
		params.put("email", aEmail);
		// ref_product is put last, so it is the final caller value in the signed text before
		// advert_id, timestamp and secret.
		params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));

		params = signParams(mContext, params);

		return okHttpPost(KRegistrationUrl, params, aListener);
	}

	/**
	 * Request server list for server selection. Listener object must be set before making the request.
	 * @param aListener
	 */
	public Call postServerListRequestPckg(String aToken, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
		// The product id comes before the token in both the form body and the signed text.
		params.put("token", aToken);
		
		params = signParams(mContext, params);

		return okHttpPost(KServerListUrl, params, aListener);
	}

	/**
	 * Request to authenticate login into a server and store the data.
	 * Authentication Callback object must be set before making the request.
	 */
	public Call postServerSelectionRequestPckg(
			long aServerId, 
			String aCharId,
			String aCharName,
			long aLevel,
			String aToken,
			final MOkHttpListener aListener
	) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("server_id", String.valueOf(aServerId));
		params.put("char_id", aCharId);
		if (aCharName != null) {
			// char_name is sent only when non-null, so a missing name drops out of both the form
			// and the signed text rather than being sent as "null".
			params.put("char_name", aCharName);
		}
		params.put("char_level", String.valueOf(aLevel));
		params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
		params.put("token", aToken);
		
		params = signParams(mContext, params);

		return okHttpPost(KServerSelectionUrl, params, aListener);
	}

	/**
	 * Request to check for client version update. Authentication Callback object must be set before making
	 * the request.
	 */
	public Call postClientUpdateCheckRequestPckg(
			final MOkHttpListener aListener
	) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		// The platform field is always the literal "1", and the version is the host app's version
		// code.
		params.put("platform", String.valueOf(1));
		params.put("version", String.valueOf(NAppUtils.GetVersionCode(mContext)));
		params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));

		params = signParams(mContext, params);

		return okHttpPost(KClientUpdateCheckUrl, params, aListener);
	}

	/**
	 * Request to reset password. Authentication Callback object must be set before making the request.
	 */
	public Call postPasswordResetRequestPckg(
			String aEmail,
			String aSecretQuestionId,
			String aAnswer,
			final MOkHttpListener aListener
	) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		params.put("email", aEmail);
		params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
		// Question id and answer are each optional; when both are null only email and product id
		// are signed.
		if (aSecretQuestionId != null) {
			params.put("question_id", aSecretQuestionId);
		}
		if (aAnswer != null) {
			params.put("question_answer", aAnswer);
		}
		
		params = signParams(mContext, params);

		return okHttpPost(KPasswordResetRequestUrl, params, aListener);
	}
	
	/**
	 * Request to initiate a top-up. Top-up callback object must be set before making the request.
	 */
	public Call postTopupInitiationRequestPckg(
			long aServerId,
			short aPaymentChannelId,
			String aToken,
			int aValue,
			String aSku,
			String aOtherParam,
			final MOkHttpListener aListener
	) {
		// The IP address, stored character id and level, and both analytics values are read at
		// call time. The analytics values go into the form here as well as into the headers built
		// by getHeaders.
		String ipAddr = NNetUtils.GetIpAddress();
		String analyticsAuth = RaltatecAndroidSdk.getEvents().getAnalyticsAuthHeader();
		String analyticsUser = RaltatecAndroidSdk.getEvents().getAnalyticsUserParameter();
		String charId = SharedPreferencesManager.getInstance(mContext).loadLastCharId();
		long charLevel = SharedPreferencesManager.getInstance(mContext).loadLastLevel();
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
		params.put("server_id", String.valueOf(aServerId));
		params.put("channel_id", String.valueOf(aPaymentChannelId));
		params.put("token", aToken);
		if (ipAddr != null) {
			params.put("ip_address", ipAddr);
		}
		// aValue is sent as rate_id.
		params.put("rate_id", String.valueOf(aValue));
		if (charId != null && !charId.isEmpty()) {
			params.put("char_id", charId);
		}
		// The stored level is always sent, while the stored character id is left out when missing
		// or empty.
		params.put("char_level", String.valueOf(charLevel));
		if (aSku != null) {
			params.put("sku", aSku);
		}
		if (aOtherParam != null) {
			params.put("params", aOtherParam);
		}
		if (analyticsAuth != null) {
			params.put("analytics_auth", analyticsAuth);
		}
		if (analyticsUser != null) {
			params.put("analytics_user", analyticsUser);
		}
		
		params = signParams(mContext, params);

		return okHttpPost(KTopupInitiationRequestUrl, params, aListener);
	}

	/**
	 * Request to initiate a top-up when user uses express-topup feature. Top-up callback object must be set before
	 * making the request.
	 *
	 * @param aTxnId
	 * @param aMsisdn
	 * @param aToken
	 */
	public Call postExpressTopupRequestPckg(String aTxnId, String aMsisdn, String aToken, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("txn_id", aTxnId);
		if (aMsisdn != null) {
			// The msisdn is sent under the name "reference" and only when non-null.
			params.put("reference", aMsisdn);
		}
		params.put("token", aToken);

		params = signParams(mContext, params);

		// Passing this field is what makes okHttp use the billing client with the top-up timeouts.
		return okHttpPost(KExpressTopupRequestUrl, params, aListener);
	}

	/**
	 * Request to get billing rates. Authentication Callback object must be set before making the request.
	 */
	public Call getBillingRates(int aPaymentChannelId, String aToken, String aSku, String aOtherParam, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
		// A channel id of 0 means no channel field is sent, rather than a channel with id 0.
		if (aPaymentChannelId != 0) {
			params.put("channel_id", String.valueOf(aPaymentChannelId));
		}
		params.put("token", aToken);

		if (aSku != null) {
			params.put("sku", aSku);
		}
		if (aOtherParam != null) {
			params.put("params", aOtherParam);
		}

		params = signParams(mContext, params);

		return okHttpPost(KBillingRatesRequestUrl, params, aListener);
	}

	/**
	 * Builds a signed profile page URL without contacting the server; the user token travels in
	 * the query string.
	 */
	public String getUserProfileWebUrl(
		SupportedPlatforms.Platform aPlatform,
		String aUserAuthToken
	) {
		String pid = Long.toString(ManifestData.getProductId(mContext));
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		params.put("site", aPlatform.getKey());
		params.put("product_id", pid);
		params.put("token", aUserAuthToken);
		
		params = signParams(mContext, params);
		
		return getSignedUrl(KMgMemberProfileUrl, params);
	}
	
	public String getContactSupportWebUrl(
			SupportedPlatforms.Platform aPlatform,
			String aUserAuthToken
	) {
		String pid = Long.toString(ManifestData.getProductId(mContext));
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		params.put("site", aPlatform.getKey());
		params.put("product_id", pid);
		params.put("token", aUserAuthToken);
		
		params = signParams(mContext, params);
		
		// Same fields and signing as the profile URL; only the base path differs.
		return getSignedUrl(KMgContactSupportUrl, params);
	}
	
	public String getTopupHistoryWebUrl(
			SupportedPlatforms.Platform aPlatform,
			String aUserAuthToken
	) {
		String pid = Long.toString(ManifestData.getProductId(mContext));
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		params.put("site", aPlatform.getKey());
		params.put("product_id", pid);
		params.put("token", aUserAuthToken);
		
		params = signParams(mContext, params);
		
		// Same signed fields as the profile and support URLs, pointed at the top-up history path.
		return getSignedUrl(KMgTopupHistoryUrl, params);
	}
	
	/**
	 * Request to get the top-up page.
	 */
	public Call getTopupOtherWebUrl(
			Context aContext,
			SupportedPlatforms.Platform aPlatform,
			long aServerId,
			String aAuthToken,
			String aSku,
			String aParams,
			int amount,
			int charLevel,
			final MOkHttpListener aListener
	) {
		// The product id is read through aContext, while signing still uses the factory's stored
		// context.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("site", aPlatform.getKey());
		params.put("product_id", Long.toString(ManifestData.getProductId(aContext)));
		params.put("server_id", String.valueOf(aServerId));
		params.put("token", aAuthToken);

		// Level and amount are sent only when positive, so 0 or negative values leave the fields
		// out entirely.
		if (charLevel > 0) {
			params.put("char_level", String.valueOf(charLevel));
		}
		if (amount > 0) {
			params.put("amount", String.valueOf(amount));
		}

		if (aSku != null) {
			params.put("sku", aSku);
		}
		if (aParams != null) {
			params.put("params", aParams);
		}

		params = signParams(mContext, params);

		return okHttpPost(KTopupOtherWebUrl, params, aListener);
	}
	
	/**
	 * Request to update account credentials. Authentication Callback object must be set before making the request.
	 */
	public Call postUpdateCredentialsRequestPckg(
			String aUsername, 
			String aPassword,
			String aEmail,
			String aToken,
			final MOkHttpListener aListener
	) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("username", aUsername);
		params.put("password", aPassword);
		params.put("email", aEmail);
		params.put("token", aToken);

		params = signParams(mContext, params);

		return okHttpPost(KUpdateCredentialsUrl, params, aListener);
	}

	public Call postUpdateLineCredentialsRequestPckg(
			String aUsername,
			String aEmail,
			String aToken,
			final MOkHttpListener aListener
	) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("username", aUsername);
		params.put("email", aEmail);
		params.put("token", aToken);
		// Sends change_password as the text "false" and omits the password field that
		// postUpdateCredentialsRequestPckg sends.
		params.put("change_password", String.valueOf(false));

		params = signParams(mContext, params);

		return okHttpPost(KUpdateCredentialsUrl, params, aListener);
	}

	/**
	 * Request to get secret questions for password reset. Authentication Callback object must be set before making
	 * the request.
	 */
	public Call postSecretQuestionPckg(
			final MOkHttpListener aListener
	) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		// An empty map is still signed, so the body holds only advert_id when stored, app_id,
		// timestamp and sign, and the signed text starts at the advertising id.
		params = signParams(mContext, params);

		return okHttpPost(KGetSecretQuestionUrl, params, aListener);
	}

	/**
	 * Request to get the supported payment channels.
	 */
	public Call postSupportedChannelsPckg(
		SupportedPlatforms.Platform aPlatform,
		long aServerId,
		String aToken,
		String aSku,
		String aOtherParam,
		String aMarket,
		Map<String, String> aCriteria,
		final MOkHttpListener aListener
	) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("site", aPlatform.getKey());
		params.put("platform", "android");
		params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
		// Only the "level" and "description" entries of aCriteria are read; "level" is sent under
		// the name "criteria", and any other keys are ignored.
		if (aCriteria != null && aCriteria.size() > 0) {
			String criteria = aCriteria.get("level");
			String desc = aCriteria.get("description");

			if (criteria != null) {
				params.put("criteria", criteria);
			}
			if (desc != null) {
				params.put("description", desc);
			}
 		}
		params.put("token", aToken);
		if (aSku != null) {
			params.put("sku", aSku);
		}
		if (aOtherParam != null) {
			params.put("params", aOtherParam);
		}
		// An empty market string is treated like null and not sent.
		if (aMarket != null && aMarket.length() > 0) {
			params.put("market", aMarket);
		}
		// server_id is put last, so it is the final caller value in the signed text.
		params.put("server_id", String.valueOf(aServerId));

		params = signParams(mContext, params);

		return okHttpPost(KMgFetchSupportedChannelUrl, params, aListener);
	}
	
	/**
	 * Request to bind account using Facebook. Authentication Callback object must be set before making the request.
	 */
	public Call getBindFacebookRequestPckg(String aAccessToken, String aToken, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("access_token", aAccessToken);
		params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
		params.put("token", aToken);

		params = signParams(mContext, params);

		// Sent as GET, so the signed fields, including the access token and user token, end up in
		// the URL query rather than a body.
		return okHttpGet(KMgBindFacebookUrl, params, aListener);
	}

	/**
	 * Request to bind FB account account-kit. Authentication Callback object must be set before making the request.
	 */
	public Call getBindFbAccountKitRequestPckg(String aAuthorizationCode, String aMethod, String aToken, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("authorization_code", aAuthorizationCode);
		params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
		params.put("method", aMethod);
		params.put("token", aToken);

		params = signParams(mContext, params);

		// Also sent as GET with all signed fields in the query string.
		return okHttpGet(KMgBindAccountKitUrl, params, aListener);
	}

	/**
	 * Request to authenticate user using Facebook account-kit. Authentication Callback object must be set before making
	 * the request.
	 */
	public Call postLoginAccountKitRequestPckg(String aAuthorizationCode, String aMethod, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("authorization_code", aAuthorizationCode);
		params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
		params.put("method", aMethod);

		params = signParams(mContext, params);

		// Unlike the bind variant above, this login is sent as POST with the fields in the form
		// body.
		return okHttpPost(KAkAuthenticationUrl, params, aListener);
	}

	/**
	 * Request supported dialing code list for cashout feature. Authentication Callback object must be set before making
	 * the request.
	 */
	public Call postSupportedDialingCodePckg(String aToken, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
		params.put("token", aToken);

		params = signParams(mContext, params);

		// Only product id and token are sent, in that order.
		return okHttpPost(KSupportedDialingCodeRequestUrl, params, aListener);
	}

	/**
	 * Request to get CashOut operator based on dialing code and phone number. Authentication Callback object must be
	 * set before making the request.
	 */
	public Call postCashOutOperatorPckg(String aToken, String aDialingCode, String aPhoneNumber, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
		params.put("dialing_code", aDialingCode);
		params.put("phone", aPhoneNumber);
		params.put("token", aToken);

		params = signParams(mContext, params);

		// Dialing code and phone number are signed between the product id and the token.
		return okHttpPost(KCashOutOperatorRequestUrl, params, aListener);
	}

	/**
	 * Request to check cashout rate based on SKU. Authentication Callback object must be set before making the request.
	 */
	public Call postCheckCashOutRatePckg(String aToken, String aSku, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
		params.put("sku", aSku);
		// The sku is put before the token, so the signed text is product id, sku, token, then the
		// fixed tail.
		params.put("token", aToken);

		params = signParams(mContext, params);

		return okHttpPost(KCashOutOperatorRequestUrl, params, aListener);
	}

	/**
	 * Request to create CashOut request. Authentication Callback object must be set before making the request.
	 */
	public Call postExecuteCashOutRequestPckg(
			long aServerId,
			String aToken,
			String aDialingCode,
			String aPhoneNumber,
			String aTransactionId,
			String aSku,
			final MOkHttpListener aListener
	) {
		String ipAddr = NNetUtils.GetIpAddress();
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
		params.put("server_id", String.valueOf(aServerId));
		params.put("token", aToken);
		if (ipAddr != null) {
			params.put("ip_address", ipAddr);
		}
		params.put("dialing_code", aDialingCode);
		params.put("phone", aPhoneNumber);
		// The caller's transaction id is sent as dev_txn_id; sku is put unconditionally, so a null
		// sku makes the form builder throw and the request reports -1.
		params.put("dev_txn_id", aTransactionId);
		params.put("sku", aSku);

		params = signParams(mContext, params);

		return okHttpPost(KExecuteCashOutRequestUrl, params, aListener);
	}
	
	/**
	 * Request to register an app invite event.
	 */
	public Call postRegisterAppInviteEventRequestPckg(
			String aServerId,
			String aCharId,
			String aPromoCode,
			String aToken,
			String aSerialNumber,
			final MOkHttpListener aListener
	) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("token", aToken);
		// The server id arrives as text and is sent as given; the promo code is sent as
		// inviter_id.
		params.put("server_id", aServerId);
		if (aCharId != null && !aCharId.isEmpty()) {
			params.put("char_id", aCharId);
		}
		params.put("inviter_id", aPromoCode);
		if (aSerialNumber != null && !aSerialNumber.isEmpty()) {
			params.put("serial_number", aSerialNumber);
		}
		params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));

		params = signParams(mContext, params);

		return okHttpPost(KMgAppInvitesExecuteUrl, params, aListener);
	}
	
	/**
	 * Request to get app invite data.
	 */
	public Call postAppInviteDataRequestPckg(
			Long aServerId,
			String aCharId,
			String aToken,
			final MOkHttpListener aListener
	) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		params.put("token", aToken);
		// aServerId is a boxed Long and is unboxed here, so null throws on the caller's thread
		// before any request is built and the listener is never called.
		params.put("server_id", Long.toString(aServerId));
		if (aCharId != null && !aCharId.isEmpty()) {
			params.put("char_id", aCharId);
		}
		params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));

		params = signParams(mContext, params);

		return okHttpPost(KMgAppInvitesInitUrl, params, aListener);
	}
	
	public Call postMgInstallDataRequestPckg(
        String installCampaign,
        String installSource,
        String deviceModel,
        String deviceManufacturer,
        String deviceBrand,
        String deviceProduct,
        int osVersionCode,
        String osVersionName,
        final MOkHttpListener aListener
	) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		// A null or empty campaign or source is sent as "organic", so both fields are always
		// present in the signed text.
		if (installCampaign != null && !installCampaign.isEmpty()) {
            params.put("ref_campaign", installCampaign);
        } else {
			final String refCampaignDefaultValue = "organic";
            params.put("ref_campaign", refCampaignDefaultValue);
        }

		if (installSource != null && !installSource.isEmpty()) {
            params.put("ref_source", installSource);
        } else {
			final String refSourceDefaultValue = "organic";
            params.put("ref_source", refSourceDefaultValue);
        }

		params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));

        // Each device field is sent only when non-empty, so the signed field set varies with what
        // the caller knows.
        if (deviceModel != null && !deviceModel.isEmpty()) {
            params.put("device_model", deviceModel);
        }

        if (deviceManufacturer != null && !deviceManufacturer.isEmpty()) {
            params.put("device_manufacturer", deviceManufacturer);
        }

        if (deviceBrand != null && !deviceBrand.isEmpty()) {
            params.put("device_brand", deviceBrand);
        }

        if (deviceProduct != null && !deviceProduct.isEmpty()) {
            params.put("device_product", deviceProduct);
        }

        params.put("os_version_code", String.valueOf(osVersionCode));
        // String.valueOf on a null String returns the text "null", so this field is always sent
        // even when the name is missing.
        params.put("os_version_name", String.valueOf(osVersionName));

		params = signParams(mContext, params);

		return okHttpPost(KMgInstallGameRequestUrl, params, aListener);
	}
	
	public Call postMgInitializationRequestPckg(final MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		// The product id is the only caller field, so any two calls at the same second differ in
		// sign only through the stored advertising id.
		params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));

		params = signParams(mContext, params);

		return okHttpPost(KMgInitSdkRequestUrl, params, aListener);
	}
	
	public Call postNotifyRewardRequestPckg(
        long aServerId,
        String aCharId,
        String aToken,
        String aRewardType,
        String aParams,
        final MOkHttpListener aListener
	) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        params.put("token", aToken);
        params.put("server_id", Long.toString(aServerId));
        if (aCharId != null && !aCharId.isEmpty()) {
            params.put("char_id", aCharId);
        }

        // Optional extra params are sent only when non-empty; ref_product and type are always put
        // after them.
        if (aParams != null && !aParams.isEmpty()) {
            params.put("params", aParams);
        }

        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params.put("type", aRewardType);

		params = signParams(mContext, params);

		return okHttpPost(KMgNotifyRewardRequestUrl, params, aListener);
	}

	public Call postCheckRewardAvailableRequestPckg(
			long aServerId,
			String aCharId,
			String aToken,
			String aRewardType,
			final MOkHttpListener aListener
	) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("token", aToken);
		params.put("server_id", Long.toString(aServerId));
		if (aCharId != null && !aCharId.isEmpty()) {
			params.put("char_id", aCharId);
		}

		params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
		// Same field order as the reward notification, without the extra params field.
		params.put("type", aRewardType);

		params = signParams(mContext, params);

		return okHttpPost(KMgCheckRewardAvailableRequestUrl, params, aListener);
	}

	public Call postNotifyRewardSuccessRequestPckg(
		long aServerId,
		String aCharId,
		String aToken,
		String aRewardType,
		String aRewardId,
		final MOkHttpListener aListener
	) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("token", aToken);
		params.put("server_id", Long.toString(aServerId));
		if (aCharId != null && !aCharId.isEmpty()) {
			params.put("char_id", aCharId);
		}

		params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
		params.put("type", aRewardType);
		// reward_id is put last, after type, so it ends the caller part of the signed text.
		params.put("reward_id", aRewardId);

		params = signParams(mContext, params);

		return okHttpPost(KMgNotifyRewardSuccessRequestUrl, params, aListener);
	}

	/**
	 * Fetches any absolute URL as a plain GET with no signing, but still with the version and
	 * analytics headers, and hands the raw bytes to the listener.
	 */
	public Call getImageRequestPckg(String aUrl, MOkHttpListener aListener) {
		return okHttpGet(aUrl, aListener);
	}
	

	
	/**
	 * Builds a signed page URL with only site and product id; no user token is included.
	 */
	public String getEULAWebUrl(SupportedPlatforms.Platform aPlatform) {
		String pid = Long.toString(ManifestData.getProductId(mContext));
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		params.put("site", aPlatform.getKey());
		params.put("product_id", pid);
		
		params = signParams(mContext, params);
		
		return getSignedUrl(KMgEULAUrl, params);
	}
	
	public Call postUpdatePushTokenRequestPckg(String aFcmToken, MOkHttpListener aListener) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		// The push token is the only caller field in the signed text.
		params.put("fcm_token", aFcmToken);
		
		params = signParams(mContext, params);
		
		return okHttpPost(KMgUpdatePushTokenUrl, params, aListener);
	}
	
	/**
	 * Receives the HTTP status and raw body, or -1 with a one-byte zero array on any failure. It
	 * is called on the main thread, except when request setup throws, when it runs on the thread
	 * that started the request.
	 */
	public static interface MOkHttpListener {
		/**
		 * Called when the http request completed. Either success or no. Http status code determines the status.
		 * @param aStatusCode http status code, or -1 on failure.
		 * @param body http response body
		 */
		public void OnOkComplete(int aStatusCode, byte[] body);
	}
	
	/**
	 * Only POST makes okHttp build a form body; GET requests carry their parameters in the URL.
	 */
	private static enum HttpMethod {
		GET,
		POST
	}
}
