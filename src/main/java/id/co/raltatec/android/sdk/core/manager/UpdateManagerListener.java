/*
 * Callback that delivers update information together with an error code.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.model.SUpdateInformation;

public interface UpdateManagerListener {
    void onUpdateInformationReceived(TError aError, SUpdateInformation aInfo);
}
