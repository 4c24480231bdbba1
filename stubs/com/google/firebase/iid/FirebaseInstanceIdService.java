// Stand-in for Firebase's (old) FirebaseInstanceIdService (not served from Maven Central): a plain Service
// that calls onTokenRefresh for an INSTANCE_ID_EVENT intent.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        if (aIntent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(aIntent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(aStartId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent aIntent) {
        return null;
    }
}
