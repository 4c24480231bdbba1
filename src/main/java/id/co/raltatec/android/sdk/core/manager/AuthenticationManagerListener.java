/*
 * Callback for authentication that carries an error code, a message and the member it concerns.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.model.SMember;

public interface AuthenticationManagerListener {
    void onAuthenticated(TError aError, String aMessage, SMember aMember);
}
