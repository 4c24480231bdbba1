// Stand-in for Google Mobile Ads' RewardedVideoAdListener (the ads service is not served here):
// only the callbacks the SDK uses.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewarded(RewardItem aReward);

    void onRewardedVideoAdClosed();
}
