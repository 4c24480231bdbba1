// Stand-in for Google Mobile Ads' RewardedVideoAd (the ads service is not served here): loading
// succeeds at once, and show() "plays" the video at once: it grants one "reward" and closes.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener aListener) {
        mListener = aListener;
    }

    public void loadAd(String aAdUnitId, AdRequest aRequest) {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        if (mListener != null) {
            mListener.onRewarded(new RewardItem("reward", 1));
            mListener.onRewardedVideoAdClosed();
        }
    }

    public void resume(Context aContext) {
    }

    public void pause(Context aContext) {
    }

    public void destroy(Context aContext) {
        mLoaded = false;
    }
}
