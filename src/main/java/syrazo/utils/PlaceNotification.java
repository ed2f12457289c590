/*
 * Creates the low-importance channel for the trip notification and cancels that notification by
 * its fixed id.
 */
package syrazo.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.syrazo.trippilite.R;

/**
 * The trip notification: its channel, and removing it (id 1002203823, the id the activity also
 * cancels when a trip stops).
 */
public class PlaceNotification {
    public static final int NOTIFICATION_ID = 1002203823;
    /**
     * The channel id is the notification id written as text.
     */
    public static final String CHANNEL_ID = String.valueOf(NOTIFICATION_ID);
    private final Context mContext;

    public PlaceNotification(Context context) {
        mContext = context;
    }

    public void createNotificationChannel() {
        // Channels exist only from Android 8 (API 26); earlier versions need none, so nothing is
        // done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // IMPORTANCE_LOW posts the notification without sound.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        // Creating a channel whose id already exists only updates its name, so repeated calls do
        // no harm.
        mContext.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public void removeNotification() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
