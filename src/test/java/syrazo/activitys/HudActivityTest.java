/*
 * Sends local broadcasts with the front action to the HUD activities and checks the TextViews they
 * fill. The helper sends one extra per broadcast and idles the main looper so the receiver has run
 * before the assertions. The taxi HUD must show the time string, the fare with its currency symbol
 * and the tariff from the launch intent's "activerate". The normal HUD must show speed "10.0" as
 * 36 in metric units and as 22 otherwise.
 */
package syrazo.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippilite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syrazo.taximetter.AppSettings;
import syrazo.utils.helpperUtils;

@RunWith(RobolectricTestRunner.class)
public class HudActivityTest {

    private static void front(Activity a, String key, Object value) {
        Intent i = new Intent("com.syrazo.taximetter.trippilite.front");
        // Only Double or String values are supported. A Double goes in as a double extra; anything
        // else is cast to String, which throws for other types.
        if (value instanceof Double) i.putExtra(key, (Double) value); else i.putExtra(key, (String) value);
        LocalBroadcastManager.getInstance(a).sendBroadcast(i);
        // Broadcasts are handled on the main looper, so idling it delivers them before the caller
        // reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void taxiHudShowsTheTimeAndFareOfTheFrontBroadcasts() {
        // The currency is saved before the activity is built so the fare is shown with the EUR
        // symbol.
        new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki").setDbString("taxicurrency", "EUR");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TaxiHudActivity.class).putExtra("activerate", "T1 1.50");
        TaxiHudActivity hud = Robolectric.buildActivity(TaxiHudActivity.class, start).setup().get();

        front(hud, "time", "00:12:30");
        front(hud, "obdfare", 12.5);

        assertEquals("00:12:30", text(hud, R.id.taxihud_time));
        // The expected text uses String.format with the JVM's default locale, so its decimal
        // separator follows that locale, then appends the symbol from getCurrencySym.
        assertEquals(String.format("%.2f", 12.5) + helpperUtils.getCurrencySym("EUR"), text(hud, R.id.taxihud_fare));
        assertEquals("T1 1.50", text(hud, R.id.taxihud_tarif));
    }

    @Test
    public void normalHudShowsTheSpeedInTheChosenUnit() {
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki");
        // The numbers asserted below match reading 10.0 as metres per second: 10 × 3.6 = 36 km/h,
        // and 10 × 2.237 ≈ 22.4, shown as 22 mph.
        settings.setMetric(true);
        AjokkiHudActivity hud = Robolectric.buildActivity(AjokkiHudActivity.class).setup().get();
        front(hud, "speed", "10.0");
        assertEquals("36", text(hud, R.id.hud_speed));

        settings.setMetric(false);
        // A fresh activity is built after the setting changes instead of reusing the first one.
        hud = Robolectric.buildActivity(AjokkiHudActivity.class).setup().get();
        front(hud, "speed", "10.0");
        assertEquals("22", text(hud, R.id.hud_speed));
    }
}
