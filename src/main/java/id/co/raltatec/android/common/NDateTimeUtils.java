package id.co.raltatec.android.common;

public class NDateTimeUtils {

    /** The current time in milliseconds. */
    public static long GetCurrentDateTime() {
        return System.currentTimeMillis();
    }
}
