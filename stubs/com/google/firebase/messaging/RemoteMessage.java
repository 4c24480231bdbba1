// Stand-in for Firebase's RemoteMessage (not served from Maven Central): a push message built from the
// delivered extras; "from" is the sender, the other plain string extras are the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle mBundle;

    public RemoteMessage(Bundle aBundle) {
        mBundle = aBundle != null ? aBundle : new Bundle();
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> lData = new HashMap<>();
        for (String lKey : mBundle.keySet()) {
            Object lValue = mBundle.get(lKey);
            if (lValue instanceof String && !lKey.equals("from") && !lKey.equals("collapse_key")
                    && !lKey.equals("message_type") && !lKey.startsWith("google.") && !lKey.startsWith("gcm.")) {
                lData.put(lKey, (String) lValue);
            }
        }
        return lData;
    }
}
