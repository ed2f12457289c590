package syrazo.taximetter.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippilite.R;

/**
 * Shares the vehicle position while a shift runs: a foreground location service. Nothing
 * registers a TrackerListener, so each fix goes out as "carlocation" on the front action, where
 * the activity's receiver stores it and hands it to its pushLocatio (which pushes at most once a
 * minute unless forced).
 */
public class TrackerService extends Service implements LocationListener {

    public interface TrackerListener {
        void pushLocatio(Location last, boolean forcePush);
    }

    private static final String CHANNEL_ID = "trackerservice";
    private static final int NOTIFICATION_ID = 1948321950;
    private static final long INTERVAL_MS = 60000;
    private LocationManager mLocationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.tracker_title), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.tracker_title))
                .setOnlyAlertOnce(true)
                .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            for (String provider : mLocationManager.getProviders(true)) {
                mLocationManager.requestLocationUpdates(provider, INTERVAL_MS, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Without the location permission there is nothing to share.
            Log.e("TrackerService", e.toString());
            stopSelf();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent("com.syrazo.taximetter.trippilite.front");
        intent.putExtra("carlocation", location);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
