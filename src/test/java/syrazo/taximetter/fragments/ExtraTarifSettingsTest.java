/*
 * Checks that the extra-fee page stores each edited slot as Gson JSON under its own setting key
 * and then closes through its host. The test edits the slot shown first and switches the slot
 * spinner, which saves that slot. It then fills the third slot and presses save. Both slots are
 * read back from settings, and the minimum fare from its own key.
 */
package syrazo.taximetter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.syrazo.trippilite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.models.ExtraFee;

@RunWith(RobolectricTestRunner.class)
public class ExtraTarifSettingsTest {

    private final AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki");

    @Test
    public void editedFeesAreStoredAsTheExtraFeeJsonOfTheirSlot() {
        // HostActivity records the close callback that the page makes once it has saved.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.show(new ExtraTarifSettings());
        ((EditText) host.findViewById(R.id.custom_start_fee)).setText("4");
        // Switching to E3 stores E1 as shown.
        Spinner slot = host.findViewById(R.id.extra_slot);
        // Calls the listener directly so the switch happens at once; position 2 is the third slot,
        // which is stored under E3.
        slot.getOnItemSelectedListener().onItemSelected(slot, null, 2, 2);
        ((EditText) host.findViewById(R.id.extra_name)).setText("Night");
        ((RadioButton) host.findViewById(R.id.start_custom)).setChecked(true);
        ((EditText) host.findViewById(R.id.custom_start_fee)).setText("7.5");
        ((RadioButton) host.findViewById(R.id.distance_custom)).setChecked(true);
        ((EditText) host.findViewById(R.id.custom_distance_fee)).setText("1.2");
        ((CheckBox) host.findViewById(R.id.extra_bytime)).setChecked(true);
        ((EditText) host.findViewById(R.id.minfare)).setText("12");
        host.findViewById(R.id.extra_save).performClick();

        ExtraFee e1 = new Gson().fromJson(settings.getDbDefStr("E1", ""), ExtraFee.class);
        ExtraFee e3 = new Gson().fromJson(settings.getDbDefStr("E3", ""), ExtraFee.class);
        // BigDecimal is compared with compareTo so that a stored 4.0 or 4.00 still matches; equals
        // would also compare the scale.
        assertEquals(0, new BigDecimal("4").compareTo(e1.custoStartFee));
        assertEquals("Night", e3.name);
        assertEquals(ExtraFee.START_FEE_TYPE.CUSTOM, e3.start_fee_type);
        assertEquals(0, new BigDecimal("7.5").compareTo(e3.custoStartFee));
        assertEquals(ExtraFee.DISTANCE_FEE_TYPE.CUSTOM, e3.distance_fee_type);
        assertEquals(0, new BigDecimal("1.2").compareTo(e3.byDistanceCustom));
        assertTrue(e3.bytime);
        // The minimum fare is kept as its own setting rather than inside the slot JSON.
        assertEquals(12.0, settings.getDouble("minfare"), 0);
        assertTrue(host.closed);
    }
}
