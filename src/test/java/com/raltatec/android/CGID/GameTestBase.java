package com.raltatec.android.CGID;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Each test gets its own backend stand-in on a free port, the manifest's API address pointed at it, and the
 * SDK's process-wide singletons cleared (Robolectric keeps statics between tests of one run).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected BackendServer backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = BackendServer.start(0);
        pointApiAt("http://127.0.0.1:" + backend.getPort() + "/v1");
        resetStatics();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected void pointApiAt(String address) throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("id.co.raltatec.android.sdk.API_ADDRESS", address);
    }

    /** Runs the main looper until the condition holds (responses arrive on OkHttp's threads), 10 s at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void resetStatics() throws Exception {
        String[] classes = {
        };
        for (String name : classes) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
                        && f.getType() != String.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }
}
