/*
 * Callback with one method, onReady, that receives a Constants.UIType value.
 */
package id.co.raltatec.android.sdk.ui.listener;

import id.co.raltatec.android.sdk.common.Constants;

public interface MgUIListener {
    void onReady(Constants.UIType aUIType);
}
