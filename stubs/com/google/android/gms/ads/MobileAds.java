// Stand-in for Google Mobile Ads' MobileAds (the ads service is not served here): there is nothing
// to initialize, and every caller gets the one rewarded video ad of the process.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static RewardedVideoAd sRewardedVideoAd;

    public static void initialize(Context aContext, String aAppId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context aContext) {
        if (sRewardedVideoAd == null) sRewardedVideoAd = new RewardedVideoAd();
        return sRewardedVideoAd;
    }
}
