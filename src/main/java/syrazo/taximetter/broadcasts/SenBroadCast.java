package syrazo.taximetter.broadcasts;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Sends one key/value extra to the activity as a local broadcast on the front action.
 */
public class SenBroadCast {

    public static final String FRONT_ACTION = "com.syrazo.taximetter.trippilite.front";

    public static void sendViaBroadCast(String key, String value, Context context) {
        Intent intent = new Intent(FRONT_ACTION);
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** The value stays a double, so the receiver reads it with getDouble. */
    public static void sendViaBroadCast(String key, double value, Context context) {
        Intent intent = new Intent(FRONT_ACTION);
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
