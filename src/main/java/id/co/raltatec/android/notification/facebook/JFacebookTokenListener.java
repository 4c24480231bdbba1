/*
 * Logs each refreshed push token, then hands it to the Facebook AppEventsLogger as the push
 * registration id.
 */
package id.co.raltatec.android.notification.facebook;

import com.facebook.appevents.AppEventsLogger;

import id.co.raltatec.android.common.NLog;

public class JFacebookTokenListener {

    static public void onTokenRefresh(String token) {
        NLog.d("JFacebookTokenListener", "onTokenRefresh");
        AppEventsLogger.setPushNotificationsRegistrationId(token);
    }
}
