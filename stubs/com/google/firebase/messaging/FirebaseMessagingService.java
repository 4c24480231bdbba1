// Stand-in for Firebase's FirebaseMessagingService (not served from Maven Central): a plain Service that
// turns a MESSAGING_EVENT intent into onMessageReceived and a NEW_TOKEN intent into onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage aMessage) {
    }

    public void onNewToken(String aToken) {
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        String lAction = aIntent != null ? aIntent.getAction() : null;
        if ("com.google.firebase.MESSAGING_EVENT".equals(lAction)) {
            onMessageReceived(new RemoteMessage(aIntent.getExtras()));
        } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(lAction)) {
            onNewToken(aIntent.getStringExtra("token"));
        }
        stopSelf(aStartId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent aIntent) {
        return null;
    }
}
