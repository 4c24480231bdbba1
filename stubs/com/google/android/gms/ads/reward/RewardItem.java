// Stand-in for Google Mobile Ads' RewardItem (the ads service is not served here).
package com.google.android.gms.ads.reward;

public class RewardItem {
    private final String mType;
    private final int mAmount;

    public RewardItem(String aType, int aAmount) {
        mType = aType;
        mAmount = aAmount;
    }

    public String getType() {
        return mType;
    }

    public int getAmount() {
        return mAmount;
    }
}
