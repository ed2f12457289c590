/*
 * Shows a full-screen taxi display of the running fare, elapsed time and distance that keeps the
 * screen on and refreshes from local broadcasts on the meter's front action. onCreate reads the
 * currency symbol and unit system from settings once and sets the tariff header from the launching
 * intent. onResume registers the receiver and onPause unregisters it, so the numbers update only
 * while the screen is in front. A broadcast may carry any subset of the keys, and only matching
 * views change.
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
import syrazo.utils.helpperUtils;

/**
 * Full-screen taxi meter: the fare, trip time and distance of the running trip from the meter's
 * front broadcasts, under the tariff header passed as extra "activerate". A tap closes it.
 */
public class TaxiHudActivity extends AppCompatActivity {

    private TextView fareText, timeText, distanceText;
    /**
     * Symbol looked up from the configured currency code, EUR by default, and appended directly
     * after the amount with no space.
     */
    private String currency;
    private boolean metric;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            if (bundle.containsKey("time")) {
                timeText.setText(bundle.getString("time"));
            }
            if (bundle.containsKey("obdfare")) {
                // Fare arrives as a double already in the currency. For example, 23.456 shows as
                // "23.46" followed by the symbol, using the device locale's decimal mark.
                fareText.setText(String.format("%.2f", bundle.getDouble("obdfare")) + currency);
            }
            if (bundle.containsKey("obddistance")) {
                // Distance is already in the display unit; only the label switches between " km"
                // and " M".
                distanceText.setText(String.format("%.1f", bundle.getDouble("obddistance")) + (metric ? " km" : " M"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_taxi_hud);
        fareText = findViewById(R.id.taxihud_fare);
        timeText = findViewById(R.id.taxihud_time);
        distanceText = findViewById(R.id.taxihud_distance);
        AppSettings settings = new AppSettings(this, "SyrazoAjokki");
        currency = helpperUtils.getCurrencySym(settings.getDbDefStr("taxicurrency", "EUR"));
        metric = settings.isMetric();
        ((TextView) findViewById(R.id.taxihud_tarif)).setText(getIntent().getStringExtra("activerate"));
        findViewById(R.id.taxihud_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("com.syrazo.taximetter.trippilite.front"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onPause();
    }
}
