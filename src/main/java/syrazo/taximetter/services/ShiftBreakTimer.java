package syrazo.taximetter.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippilite.R;

/**
 * Counts a shift break down in the foreground. Every second it sends the time left ("countdown",
 * ms) on the local action "com.syrazo.trippi.ajokki.breaktimer"; at the end it sends
 * "countdownTimerFinished" and stops.
 */
public class ShiftBreakTimer extends Service {
    public static final String ACTION = "com.syrazo.trippi.ajokki.breaktimer";
    private static final String CHANNEL_ID = "shiftbreaktimer";
    private static final int NOTIFICATION_ID = 1948321940;
    private CountDownTimer mTimer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String text = intent != null ? intent.getStringExtra("inputExtra") : null;
        long ms = intent != null ? intent.getLongExtra("ms", 0) : 0;
        startForeground(NOTIFICATION_ID, buildNotification(text));
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new CountDownTimer(ms, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                send(new Intent(ACTION).putExtra("countdown", millisUntilFinished));
            }

            @Override
            public void onFinish() {
                send(new Intent(ACTION).putExtra("countdown", 0L).putExtra("countdownTimerFinished", true));
                stopSelf();
            }
        }.start();
        return START_NOT_STICKY;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Notification buildNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.break_timer_title), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(getString(R.string.break_timer_title))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
