/*
 * newLogger walks KChannels in its fixed order and, for each bit set in the flags, builds that
 * channel with newChannel and registers it under its flag. Bits that match no entry in KChannels
 * are ignored, and flags 0 give a logger with no channels. Every channel is built with its own
 * empty init bundle, and the application is passed only to the channels whose constructors take
 * it.
 */
package id.co.raltatec.android.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import id.co.raltatec.android.analytics.amplitude.AmplitudeLogChannel;
import id.co.raltatec.android.analytics.appsflyer.AppsFlyerLogChannel;
import id.co.raltatec.android.analytics.chartboost.ChartBoostLogChannel;
import id.co.raltatec.android.analytics.facebook.FacebookLogChannel;
import id.co.raltatec.android.analytics.firebase.FirebaseLogChannel;
import id.co.raltatec.android.analytics.mainspring.MainspringLogChannel;

/**
 * Makes an EventLogger with the channels whose bits are set in the flags. 6151 = FACEBOOK | APPSFLYER |
 * MAINSPRING | AMPLITUDE | FIREBASE, the channels that start from an Application; CHARTBOOST needs an Activity.
 */
public class EventLoggerFactory {
    public static final int FACEBOOK = 1;
    public static final int APPSFLYER = 2;
    public static final int MAINSPRING = 4;
    public static final int CHARTBOOST = 8;
    public static final int AMPLITUDE = 2048;
    public static final int FIREBASE = 4096;

    /**
     * The order here sets the order in which EventLogger calls the channels.
     */
    private static final int[] KChannels = {FACEBOOK, APPSFLYER, MAINSPRING, CHARTBOOST, AMPLITUDE, FIREBASE};

    public static EventLogger newLogger(Application aApplication, int aFlags) {
        Context context = aApplication.getApplicationContext();
        EventLogger logger = new EventLogger(context);
        for (int flag : KChannels) {
            if ((aFlags & flag) != 0) logger.addChannel(flag, newChannel(aApplication, context, flag));
        }
        return logger;
    }

    private static BaseChannel newChannel(Application aApplication, Context aContext, int aFlag) {
        Bundle init = new Bundle();
        switch (aFlag) {
            case FACEBOOK: return new FacebookLogChannel(aContext, init);
            case APPSFLYER: return new AppsFlyerLogChannel(aApplication, aContext, init);
            case MAINSPRING: return new MainspringLogChannel(aContext, init);
            case CHARTBOOST: return new ChartBoostLogChannel(aApplication, init);
            case AMPLITUDE: return new AmplitudeLogChannel(aApplication, aContext, init);
            // Only FIREBASE reaches the default, since newLogger passes only flags from KChannels.
            default: return new FirebaseLogChannel(aContext, init);
        }
    }
}
