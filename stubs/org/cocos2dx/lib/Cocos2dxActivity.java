// Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not rebuilt here): a plain Activity
// that remembers the running instance for getContext().
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    @Override
    protected void onDestroy() {
        if (sContext == this) {
            sContext = null;
        }
        super.onDestroy();
    }
}
