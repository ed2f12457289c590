/*
 * Shows a full-screen readout of speed, elapsed time and distance that keeps the screen on and
 * refreshes from local broadcasts on the meter's front action. onCreate builds the views and reads
 * the unit choice once. onResume registers the receiver and onPause removes it, so updates reach
 * the screen only while the activity is in front. A broadcast may carry any subset of the keys,
 * and only the matching views change.
 */
package syrazo.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippilite.R;

import syrazo.taximetter.AppSettings;

/**
 * Full-screen head-up display of the speed, trip time and distance for normal (non-taxi) mode,
 * fed by the meter's front broadcasts; extra "mirrormode" mirrors it for the windscreen. A tap
 * closes it.
 */
public class AjokkiHudActivity extends AppCompatActivity {

    private TextView speedText, timeText, distanceText;
    /**
     * Read once in onCreate from the settings, so it picks both the speed conversion factor and
     * the distance label for the life of this screen.
     */
    private boolean metric;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // A broadcast without extras changes nothing on screen.
            if (bundle == null) {
                return;
            }
            if (bundle.containsKey("time")) {
                timeText.setText(bundle.getString("time"));
            }
            if (bundle.containsKey("speed")) {
                // m/s to km/h or mph
                double ms = Double.parseDouble(bundle.getString("speed"));
                // Speed arrives as a string in metres per second. For example, "10" gives 36 km/h
                // in metric, or 10 × 2.237 = 22.37, shown as 22 mph after %.0f rounding.
                speedText.setText(String.format("%.0f", metric ? ms * 3.6 : ms * 2.237));
            }
            if (bundle.containsKey("obddistance")) {
                // Distance arrives as a double already in the display unit and is only formatted
                // to one decimal and labelled, e.g. 12.34 shows as "12.3 km".
                distanceText.setText(String.format("%.1f", bundle.getDouble("obddistance")) + (metric ? " km" : " M"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ajokki_hud);
        speedText = findViewById(R.id.hud_speed);
        timeText = findViewById(R.id.hud_time);
        distanceText = findViewById(R.id.hud_distance);
        metric = new AppSettings(this, "SyrazoAjokki").isMetric();
        ((TextView) findViewById(R.id.hud_speed_unit)).setText(metric ? "km/h" : "mph");
        View root = findViewById(R.id.hud_root);
        if (getIntent().getBooleanExtra("mirrormode", false)) {
            // A horizontal scale of -1 flips the whole layout left to right, so the text reads
            // correctly when reflected in the windscreen.
            root.setScaleX(-1f);
        }
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered through LocalBroadcastManager, so only broadcasts sent inside
        // this app's process arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("com.syrazo.taximetter.trippilite.front"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onPause();
    }
}
