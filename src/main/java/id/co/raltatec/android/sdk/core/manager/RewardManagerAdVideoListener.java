package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;

/**
 * KErrNone with the granted reward, KErrCancel when the video was closed before the reward,
 * KErrNotReady when no video is loaded.
 */
public interface RewardManagerAdVideoListener {
    void onAdVideoFinished(TError aError, String aRewardType, int aRewardAmount);
}
