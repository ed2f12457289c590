/*
 * Forwards debug, info and error messages to android.util.Log, under the caller's tag or the fixed
 * default tag.
 */
package syrazo.utils;

import android.util.Log;

/** A thin wrapper over android.util.Log with the app's default tag. */
public class MyLog {
    private static final String TAG = "TrippiLite";

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null", as Log rejects a null message.
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
