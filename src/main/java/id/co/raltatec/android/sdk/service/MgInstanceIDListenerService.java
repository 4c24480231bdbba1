/*
 * Reacts to a Firebase instance id token refresh by fetching the current token and passing it to
 * Facebook and AppsFlyer; any error is caught and logged so the refresh callback never throws.
 */
package id.co.raltatec.android.sdk.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import id.co.raltatec.android.analytics.appsflyer.AppsFlyerLogChannel;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.notification.facebook.JFacebookTokenListener;

public class MgInstanceIDListenerService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {

		NLog.d("MgInstanceIDListenerService", "onTokenRefresh");

		try {
			synchronized (this) {
				try {
					// The token is read again from FirebaseInstanceId rather than received as an
					// argument.
					String token = FirebaseInstanceId.getInstance().getToken();
					NLog.d("MgInstanceIDListenerService", "notification token=" + token);

					JFacebookTokenListener.onTokenRefresh(token);
					AppsFlyerLogChannel.setGcmToken(getApplicationContext(), token);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			NLog.e("MgInstanceIDListenerService", "Failed to complete token refresh", e);
		}
	}
}
