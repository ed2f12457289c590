/*
 * Shows a floating fare label over other apps while a trip runs and keeps it updated from local
 * broadcasts. The constructor adds the view to the window manager and registers the receiver only
 * when overlay permission is granted. destroy undoes both. head doubles as the "shown" flag, so
 * every method checks it before doing anything.
 */
package syrazo.taximetter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import syrazo.taximetter.broadcasts.SenBroadCast;

/**
 * A small floating fare "head" shown over other apps while a trip runs. It follows the meter's
 * "obdfare" broadcasts. Without the overlay permission it shows nothing.
 */
public class HeadLayer {

    private final Context context;
    private final WindowManager windowManager;
    private TextView head;

    /**
     * Listens on FRONT_ACTION, which also carries messages without "obdfare"; those are ignored.
     */
    private final BroadcastReceiver fareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (head != null && intent.hasExtra("obdfare")) {
                // Two decimals in the default locale: 12.5 shows as "12.50", or "12,50" where a
                // comma is the decimal mark.
                head.setText(String.format(Locale.getDefault(), "%.2f", intent.getDoubleExtra("obdfare", 0.0)));
            }
        }
    };

    public HeadLayer(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without permission head stays null, no receiver is registered and destroy does nothing.
        if (!Settings.canDrawOverlays(context)) {
            return;
        }
        head = new TextView(context);
        head.setText("0.00");
        head.setTextColor(Color.WHITE);
        head.setTextSize(18);
        head.setBackgroundColor(Color.argb(200, 20, 90, 40));
        head.setPadding(24, 12, 24, 12);

        // TYPE_APPLICATION_OVERLAY is required for overlays from API 26 on; older versions use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // END puts it at the top right in left-to-right layouts.
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager.addView(head, params);
        LocalBroadcastManager.getInstance(context).registerReceiver(fareReceiver, new IntentFilter(SenBroadCast.FRONT_ACTION));
    }

    /** Removes the head. */
    public void destroy() {
        if (head != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(fareReceiver);
            windowManager.removeView(head);
            // Cleared so a second destroy is a no-op and late broadcasts are skipped.
            head = null;
        }
    }
}
