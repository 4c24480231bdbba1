/*
 * Passes debug, info and error messages to android.util.Log behind one static switch; turning it
 * off drops every message. Messages go through String.valueOf, so a null message is logged as the
 * text "null".
 */
package id.co.raltatec.android.common;

import android.util.Log;

/**
 * Log front end of the SDK; turnLogOn/turnLogOff gate all output.
 */
public class NLog {
    /**
     * Starts true, so output flows until turnLogOff is called.
     */
    private static boolean sLogOn = true;

    public static void turnLogOn() { sLogOn = true; }

    public static void turnLogOff() { sLogOn = false; }

    public static void d(String aTag, String aMessage) {
        if (sLogOn) Log.d(aTag, String.valueOf(aMessage));
    }

    public static void d(String aTag, String aMessage, Throwable aError) {
        if (sLogOn) Log.d(aTag, String.valueOf(aMessage), aError);
    }

    public static void i(String aTag, String aMessage) {
        if (sLogOn) Log.i(aTag, String.valueOf(aMessage));
    }

    public static void e(String aTag, String aMessage) {
        if (sLogOn) Log.e(aTag, String.valueOf(aMessage));
    }

    public static void e(String aTag, String aMessage, Throwable aError) {
        if (sLogOn) Log.e(aTag, String.valueOf(aMessage), aError);
    }
}
