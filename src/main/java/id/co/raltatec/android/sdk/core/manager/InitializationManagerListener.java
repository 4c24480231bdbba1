/*
 * Callback that reports when initialization ends, with an error code and a message.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;

public interface InitializationManagerListener {
    void onInitComplete(TError aError, String aMessage);
}
