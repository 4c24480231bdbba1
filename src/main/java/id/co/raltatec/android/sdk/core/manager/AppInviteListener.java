/*
 * Callback that reports the result of an app invite as an error code and a message.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;

public interface AppInviteListener {
    void onFinished(TError aError, String aMessage);
}
