/*
 * Checks the tariff picker. Stored night tariffs and extra-fee slots fill its choices. Confirming
 * a pick reports the method, tariff number and time flag to the host, stores the active rate
 * number and removes the page.
 */
package syrazo.taximetter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.syrazo.trippilite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.Defines;
import syrazo.taximetter.models.ExtraFee;

@RunWith(RobolectricTestRunner.class)
public class TarifFragmentTest {

    private final AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki");

    @Test
    public void pickedTariffAndExtraBecomeTheActiveRateAndMethod() {
        // Price mode 20 makes the buttons show night tariffs, so index 2 set to 2.4 appears on the
        // third button as 2.40.
        settings.setInt("taxipricemode", 20);
        settings.setNightTariff(2.4f, 2);
        ExtraFee zone = new ExtraFee();
        zone.name = "Airport zone";
        zone.bytime = true;
        // Slot E5 is stored as Gson JSON. Its name labels the matching method entry, and its
        // bytime flag becomes the host's time flag.
        settings.setDbString("E5", new Gson().toJson(zone));
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        TarifFragment page = new TarifFragment();
        host.show(page);

        RadioButton t3 = host.findViewById(R.id.tarif_t3);
        assertTrue(t3.getText().toString().contains("2.40"));
        t3.setChecked(true);
        Spinner method = host.findViewById(R.id.tarif_method);
        assertEquals("Airport zone", method.getItemAtPosition(Defines.CALCBY.E5.ordinal()));
        // Spinner positions follow the CALCBY ordinals, so E5's ordinal selects the extra fee
        // stored above.
        method.setSelection(Defines.CALCBY.E5.ordinal());
        host.findViewById(R.id.tarif_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Defines.CALCBY.E5, host.method);
        // Tariff numbers are one-based here: the third button reports 3, and the same number is
        // stored as activeratenum.
        assertEquals(3, host.tarifid);
        assertTrue(host.byTime);
        assertEquals(3, settings.getInt("activeratenum"));
        assertTrue(host.getSupportFragmentManager().getFragments().isEmpty());
    }
}
