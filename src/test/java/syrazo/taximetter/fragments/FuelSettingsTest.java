/*
 * Checks that the fuel page saves the fuel type, engine size, update cycle and legacy mode where
 * the settings getters read them. It also checks that the page reports the legacy mode to its host
 * and then closes through it.
 */
package syrazo.taximetter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.syrazo.trippilite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.Defines;

@RunWith(RobolectricTestRunner.class)
public class FuelSettingsTest {

    @Test
    public void savedFuelSettingsAreWhatTheMeterReads() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.show(new FuelSettings());
        ((Spinner) host.findViewById(R.id.fuel_type)).setSelection(Defines.FuelType.DIESEL.ordinal());
        ((EditText) host.findViewById(R.id.engine_litre)).setText("1.6");
        ((EditText) host.findViewById(R.id.update_cycle)).setText("not a number");
        ((CompoundButton) host.findViewById(R.id.legacy_switch)).setChecked(true);
        host.findViewById(R.id.fuel_save).performClick();

        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki");
        // The fuel type is stored as its enum ordinal, so it is mapped back through values().
        assertEquals(Defines.FuelType.DIESEL, Defines.FuelType.values()[settings.getFuelType()]);
        assertEquals(1.6f, settings.getEngineLitre(), 0);
        assertEquals(2000, settings.getUpdateCycle());
        assertTrue(settings.isMPGLegacy());
        // The switch state reaches the host through setLegacyMAF as well as being saved.
        assertTrue(host.legacyMAF);
        assertTrue(host.closed);
    }
}
