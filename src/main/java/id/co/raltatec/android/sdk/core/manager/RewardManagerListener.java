/*
 * Callback that RewardManager.doNotifyReward uses to report its error code and the backend
 * message.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;

public interface RewardManagerListener {
    void onFinished(TError aError, String aMessage);
}
