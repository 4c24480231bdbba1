/*
 * One shared RewardManager drives two separate flows. In the ad flow, initializeAdMobInstance must
 * run first. It loads a video, showAd plays it or at once reports KErrNotReady, and the AdMob
 * callbacks onRewarded and onRewardedVideoAdClosed turn what happened into a result for the stored
 * listener before the next video loads. In the backend flow, doNotifyReward and
 * doCheckRewardAvailable first pass through checkRewardType, then post with the saved server id
 * and token and map the reply to a TError. doNotifyRewardSuccess adds the member to a list kept in
 * preferences, and that list is the one checkRewardType later reads.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.NotifyRewardListener;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.RewardResponse;

import java.util.Arrays;

/**
 * Rewards for the saved server, character and token: only the reward types saved at init are
 * asked for, and a member who already received a type is not asked for it again (the member ids
 * per type are kept as a comma-separated list). Also runs the rewarded video ads when AdMob is set.
 */
public class RewardManager implements RewardedVideoAdListener {
    private static final String KTag = "MGSDK.RewardManager";
    /**
     * Manifest metadata key whose value is the ad unit id passed to every loadAd request.
     */
    private static final String KAdUnitIdKey = "id.co.raltatec.android.sdk.admob.REWARDED_VIDEO_ID";

    private static RewardManager mInstance;
    /**
     * Replaced on every getInstance call, like InitializationManager does.
     */
    private Context mContext;
    /**
     * Stays null until initializeAdMobInstance runs. Every ad method checks for null, so before
     * init the lifecycle calls do nothing and showAd answers KErrNotReady.
     */
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Listener of the video now showing. It is cleared after the close, or after a failed show, so
     * later ad events do not reach an earlier caller.
     */
    private RewardManagerAdVideoListener mAdListener;
    /**
     * Set by onRewarded and read on close to tell a rewarded viewing from a cancelled one.
     */
    private boolean mRewarded;

    public static RewardManager getInstance(Context aContext) {
        if (mInstance == null) {
            mInstance = new RewardManager();
        }
        mInstance.mContext = aContext;
        return mInstance;
    }

    /**
     * Initializes Mobile Ads with the app id from ManifestData, takes the rewarded video instance
     * and starts loading at once, so a later showAd can find a video ready.
     */
    public void initializeAdMobInstance() {
        MobileAds.initialize(mContext, ManifestData.getAdMobId(mContext));
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
        loadAd();
    }

    /**
     * Sets this object as the ad listener before each load so the reward and close callbacks come
     * back here. It does nothing while the ad instance is null.
     */
    private void loadAd() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.setRewardedVideoAdListener(this);
            mRewardedVideoAd.loadAd(ManifestReader.getString(mContext, KAdUnitIdKey), new AdRequest.Builder().build());
        }
    }

    /**
     * The listener is stored before the loaded check. On the not-loaded path the listener gets
     * KErrNotReady synchronously and a new load starts, so a later call may succeed.
     */
    public void showAd(Activity aActivity, RewardManagerAdVideoListener aListener) {
        mAdListener = aListener;
        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
            // Reset before each showing so that a reward from the previous video cannot hide a
            // cancel of this one.
            mRewarded = false;
            mRewardedVideoAd.show();
        } else {
            NLog.d(KTag, "No rewarded video loaded");
            // Cleared before the callback so this listener gets no later event from an ad it never
            // saw.
            mAdListener = null;
            if (aListener != null) aListener.onAdVideoFinished(TError.KErrNotReady, null, 0);
            loadAd();
        }
    }

    /**
     * Reports success as soon as the reward arrives, while the video may still be open. Because
     * mRewarded is now true, the later close sends no KErrCancel.
     */
    @Override
    public void onRewarded(RewardItem aReward) {
        NLog.d(KTag, "onRewarded: " + aReward.getType() + " x" + aReward.getAmount());
        mRewarded = true;
        if (mAdListener != null) mAdListener.onAdVideoFinished(TError.KErrNone, aReward.getType(), aReward.getAmount());
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // KErrCancel goes out only when no reward came before the close. For example, a user who
        // closes the video halfway gets KErrCancel, and one who watched to the reward gets nothing
        // more here.
        if (!mRewarded && mAdListener != null) mAdListener.onAdVideoFinished(TError.KErrCancel, null, 0);
        mAdListener = null;
        // Loads the next video right after the close so a following showAd can find one loaded.
        loadAd();
    }

    /**
     * onResume, onPause and onDestroy pass the host activity's lifecycle to the ad instance. Each
     * does nothing before initializeAdMobInstance.
     */
    public void onResume() {
        if (mRewardedVideoAd != null) mRewardedVideoAd.resume(mContext);
    }

    public void onPause() {
        if (mRewardedVideoAd != null) mRewardedVideoAd.pause(mContext);
    }

    public void onDestroy() {
        if (mRewardedVideoAd != null) mRewardedVideoAd.destroy(mContext);
    }

    /**
     * aListener is called on every path, so it must not be null. A failed local check is reported
     * synchronously with no network call.
     */
    public void doNotifyReward(String aCharId, final String aRewardType, String aParams, final RewardManagerListener aListener) {
        NLog.d(KTag, "doNotifyReward(aRewardType=" + aRewardType + ")");
        TError error = checkRewardType(aRewardType);
        if (error != TError.KErrNone) {
            aListener.onFinished(error, null);
            return;
        }
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mContext);
        MgSdkOkHttp3RequestFactory.getInstance(mContext).postNotifyRewardRequestPckg(prefs.loadLastServerId(), aCharId,
                prefs.loadMgToken(), aRewardType, aParams, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                // A null response means either validation found an error or the body could not be
                // parsed. Both become KErrGeneral with no message, while a backend error keeps the
                // backend's message.
                RewardResponse response = toResponse(aStatusCode, aResponse);
                if (response == null) {
                    aListener.onFinished(TError.KErrGeneral, null);
                } else if (response.getError() != TError.KErrNone.Number()) {
                    aListener.onFinished(TError.KErrGeneral, response.getMessage());
                } else {
                    aListener.onFinished(TError.KErrNone, response.getMessage());
                }
            }
        });
    }

    /**
     * Same local gate as doNotifyReward. On a valid reply, an available reward gives KErrNone with
     * its reward id, and an unavailable one gives KErrNotFound with the backend message and no id.
     */
    public void doCheckRewardAvailable(String aCharId, String aRewardType, final NotifyRewardListener aListener) {
        NLog.d(KTag, "doCheckRewardAvailable(aRewardType=" + aRewardType + ")");
        TError error = checkRewardType(aRewardType);
        if (error != TError.KErrNone) {
            aListener.onRewardChecked(error, null, null);
            return;
        }
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mContext);
        MgSdkOkHttp3RequestFactory.getInstance(mContext).postCheckRewardAvailableRequestPckg(prefs.loadLastServerId(), aCharId,
                prefs.loadMgToken(), aRewardType, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                RewardResponse response = toResponse(aStatusCode, aResponse);
                if (response == null) {
                    aListener.onRewardChecked(TError.KErrGeneral, null, null);
                } else if (response.getError() != TError.KErrNone.Number()) {
                    aListener.onRewardChecked(TError.KErrGeneral, null, response.getMessage());
                } else if (!response.isAvailable()) {
                    aListener.onRewardChecked(TError.KErrNotFound, null, response.getMessage());
                } else {
                    aListener.onRewardChecked(TError.KErrNone, response.getRewardId(), response.getMessage());
                }
            }
        });
    }

    /**
     * Tells the backend the game has granted the reward; from then on this member counts as having
     * received the type.
     */
    public void doNotifyRewardSuccess(String aCharId, final String aRewardType, String aRewardId) {
        // Runs no local gate and has no listener. A failed post is only logged, the member is not
        // recorded, and checkRewardType keeps letting this type through.
        NLog.d(KTag, "doNotifyRewardSuccess(aRewardType=" + aRewardType + ", aRewardId=" + aRewardId + ")");
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mContext);
        MgSdkOkHttp3RequestFactory.getInstance(mContext).postNotifyRewardSuccessRequestPckg(prefs.loadLastServerId(), aCharId,
                prefs.loadMgToken(), aRewardType, aRewardId, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                RewardResponse response = toResponse(aStatusCode, aResponse);
                if (response != null && response.getError() == TError.KErrNone.Number()) {
                    // From here on, checkRewardType returns KErrAlreadyExists for this type and
                    // member.
                    saveReceived(aRewardType);
                } else {
                    NLog.e(KTag, "notifyRewardSuccess failed");
                }
            }
        });
    }

    /**
     * KErrAccessDenied without a saved token, KErrNotFound for a type not saved at init,
     * KErrAlreadyExists when this member already received it.
     */
    private TError checkRewardType(String aRewardType) {
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mContext);
        String token = prefs.loadMgToken();
        if (token == null || token.isEmpty()) return TError.KErrAccessDenied;
        // Saved types have their spaces removed and are split on commas; only the requested type
        // is lowercased. For example, a saved value of "daily, login" becomes ["daily","login"],
        // so "Daily" is found and "weekly" gives KErrNotFound.
        if (aRewardType == null || !Arrays.asList(prefs.loadRewardTypes().replace(" ", "").split(",")).contains(aRewardType.toLowerCase())) {
            return TError.KErrNotFound;
        }
        String member = String.valueOf(prefs.loadLastUserId());
        // Splitting compares whole entries, not substrings. With "12,34" saved, member 34 matches,
        // but member 3 or 4 does not.
        if (Arrays.asList(prefs.loadReceivedRewardMembers(aRewardType).split(",")).contains(member)) return TError.KErrAlreadyExists;
        return TError.KErrNone;
    }

    /**
     * Appends the last user id to the type's list without a leading comma. For example, "" becomes
     * "34", and "12" becomes "12,34".
     */
    private void saveReceived(String aRewardType) {
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mContext);
        String members = prefs.loadReceivedRewardMembers(aRewardType);
        String member = String.valueOf(prefs.loadLastUserId());
        prefs.saveReceivedRewardMembers(aRewardType, members.isEmpty() ? member : members + "," + member);
    }

    /**
     * validateResponse returns non-null when the reply is rejected; that gives null without
     * parsing. Otherwise the body is parsed as RewardResponse, and every caller treats a null
     * result as a failure.
     */
    private RewardResponse toResponse(int aStatusCode, byte[] aResponse) {
        return SdkUtils.validateResponse(mContext, aStatusCode, aResponse) != null ? null
                : MgSdkResponseParser.ToResponse(aResponse, RewardResponse.class);
    }
}
