package id.co.raltatec.android.sdk.common;

import id.co.raltatec.android.common.TError;

/**
 * Answer of RaltatecAndroidSdk.checkReward: KErrNone with the reward id to pass to
 * notifyRewardSuccess, KErrNotFound when nothing can be claimed, KErrAlreadyExists when this member
 * already received it, KErrAccessDenied without a login, KErrGeneral on a failed request.
 */
public interface NotifyRewardListener {
    void onRewardChecked(TError aError, String aRewardId, String aMessage);
}
