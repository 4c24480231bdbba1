/*
 * Handles Firebase Cloud Messaging for the SDK. When a data message arrives it copies the payload
 * into a Bundle, attaches it to the app's launch intent, reports the push to the SDK's events, and
 * if both title and body are present builds a notification with icons looked up by name, an
 * optional picture downloaded from the "img" URL and a custom sound. On a new token it passes the
 * token to Facebook, AppsFlyer and the SDK's initialization manager. The resource ids found in a
 * message are stored in fields and reused when the notification is built.
 */
package id.co.raltatec.android.sdk.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import id.co.raltatec.android.analytics.appsflyer.AppsFlyerLogChannel;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.notification.facebook.JFacebookTokenListener;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.manager.InitializationManager;

import java.util.Map;

public class MgGcmListenerService extends FirebaseMessagingService {

	private static final String KTag = "MGSDK.MgGcmListener";

	/**
	 * Payload keys read from the message data; "push" is the extra name under which the whole
	 * payload is handed to the launched activity.
	 */
	private String mTitleKey 				= "title";
	private String mBodyKey 				= "body";
	private String mImgKey 					= "img";
	private String mIdKey 					= "id";
	private String mPushKey					= "push";

	/**
	 * Resource names looked up at runtime, so the host app must provide drawables with these names
	 * and a raw sound named "tone".
	 */
	private String mSmallIconName 			= "ic_notif";
	private String mBigIconName 			= "ic_launcher";
	private String mIconFolderName			= "drawable";
	private String mNotificationToneName	= "tone";

	/**
	 * Filled by getIdentifier on each message; a name that is not found gives 0.
	 */
	private int mStatusDrawableResID;
	private int mLauncherDrawableResID;


	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		if (remoteMessage == null) {
			Log.d(KTag, "remoteMessage == null");
			return;
		}

		// Every data entry is copied as a string so it can travel inside the launch intent.
		Bundle bundleFCM = new Bundle();

		for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
			bundleFCM.putString(entry.getKey(), entry.getValue());
		}

		Log.d(KTag, "onMessageReceived() from " + remoteMessage.getFrom());

		// create a new Intent targeted to your main activity
		Context context = getApplicationContext();
		PackageManager packageManager = getPackageManager();
		// Opens the app's launcher activity with the payload under "push"; this assumes the
		// package has a launch intent.
		Intent launcherIntent = packageManager.getLaunchIntentForPackage(context.getPackageName())
				.setAction(Intent.ACTION_VIEW).putExtra(mPushKey, bundleFCM);

		Bitmap bigPicture = null;
		String imgURL = null;

		for (String key : bundleFCM.keySet()) {
			Log.d(KTag, "key=" + key + ", value=" + bundleFCM.get(key));
			// The image key is matched without regard to case, so "IMG" or "Img" also count;
			// title, body and id are matched exactly.
			if(key.equalsIgnoreCase(mImgKey)){
				imgURL = bundleFCM.getString(key);
			}
		}

		String title = bundleFCM.getString(mTitleKey);
		String body  = bundleFCM.getString(mBodyKey);
		String id    = bundleFCM.getString(mIdKey);

		// Without a non-empty title and a non-empty body nothing is reported and no notification
		// is shown.
		if (title!=null && !title.isEmpty() && body!=null && !body.isEmpty()) {

			// The push is reported as opened as soon as it is received, before it is shown.
			RaltatecAndroidSdk.getSingleInstance(getApplication())
					.events().onPushNotificationReceive(context, id, "open");

			if (imgURL!=null && !imgURL.isEmpty()) {
				// The picture is fetched within this call, so a slow image delays the
				// notification.
				bigPicture = SdkUtils.getBitmapFromURL(imgURL);
			}

			Resources resources;
			String packageName = getPackageName();

			try {
				resources = packageManager.getResourcesForApplication(packageName);

			} catch (Exception e) {
				// If the app's resources cannot be loaded the message is dropped without a
				// notification.
				return;
			}

			if (resources != null) {
				mStatusDrawableResID = resources.getIdentifier(mSmallIconName, mIconFolderName, packageName);
				mLauncherDrawableResID = resources.getIdentifier(mBigIconName, mIconFolderName, packageName);
			}

			// Since android Oreo notification channel is needed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// This id must match the one passed to setChannelId below or the notification
				// would go to a channel that was never created.
				String channelId = "reminder_01";

				// Creating a channel that already exists with this id does not change its
				// importance, so it is safe to repeat on every message.
				NotificationChannel channel = new NotificationChannel(channelId, "Reminder", NotificationManager.IMPORTANCE_DEFAULT);
				channel.setDescription("Reminder for in-game event");

				NotificationManager notificationManager = getSystemService(NotificationManager.class);
				if (notificationManager != null) {
					Log.d(KTag, "creating notification channels: Reminder");
					notificationManager.createNotificationChannel(channel);
				} else {
					Log.d(KTag, "notificationManager is null");
				}
			}

			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(context)
							.setSmallIcon(mStatusDrawableResID)
							.setLargeIcon(BitmapFactory.decodeResource(getResources(), mLauncherDrawableResID))
							.setContentTitle(title)
							.setContentText(body)
							.setAutoCancel(true)
							.setChannelId("reminder_01")
							.setContentIntent(PendingIntent.getActivity(context, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT));

			// With a picture, the expanded view shows it and repeats the body as summary text.
			if (bigPicture != null) {
				builder.setStyle(new NotificationCompat
						.BigPictureStyle()
						.bigPicture(bigPicture)
						.setSummaryText(body));
			}

			Uri toneUri = getNotificationTone(mNotificationToneName);

			if (toneUri != null) {
				builder.setSound(toneUri);
			}

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// A fixed id means each new notification replaces the one still showing instead of
			// stacking.
			int notificationId = 123;
			/* Builds the notification and issues it. */
			notificationManager.notify(notificationId, builder.build());
		}
	}

	private Uri getNotificationTone(String aNotificationToneName) {
		Uri toneUri = null;
		boolean isCustomToneOn = true;

		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				if (isCustomToneOn) {

					/* if you want to setup custom tone */
					toneUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + aNotificationToneName);

				} else {

					/* if you want the default notification tone */
					toneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
				}
				Log.d(KTag, "toneUri=" + toneUri);

				// only the custom tone is returned
				if (isCustomToneOn && toneUri != null) {
					return toneUri;
				} else {
					return null;
				}
			}

		} catch (Exception e) {
     		Log.e(KTag, "Tone not found");
			return null;
		}

		return null;
	}

	@Override
	public void onNewToken(String token) {
		// The token passed to this callback goes to the initialization manager, while Facebook and
		// AppsFlyer receive the token fetched again from FirebaseInstanceId.
		Log.d("MgGcmListenerService", "onNewToken: " + token);
		try {
			// Locks on this service so two token updates in the same instance run one after
			// another.
			synchronized (this) {
				try {
					String pushToken = FirebaseInstanceId.getInstance().getToken();
					NLog.d("MgGcmListenerService", "notification token=" + pushToken);

					JFacebookTokenListener.onTokenRefresh(pushToken);
					AppsFlyerLogChannel.setGcmToken(getApplicationContext(), pushToken);

					InitializationManager.getInstance(getApplicationContext())
									.doUpdatePushNotificationToken(token);

				} catch (Exception e) {
					NLog.e("MgGcmListenerService", "Failed to complete token refresh", e);
				}
			}
		} catch (Exception e) {
			NLog.e("MgGcmListenerService", "Failed to complete token refresh", e);
		}
	}
}
