/*
 * Robolectric tests that run a shift through the main activity: starting it from the drawer,
 * taking a break, ending it into one Works record and posting that record to a FleetServer. They
 * also check that the reserved/free button toggles the stored taxi state, and that navigating
 * without a shift first offers to start one. The confirm helper fills the optional odometer field
 * and presses the positive button on either the platform or the AppCompat AlertDialog, whichever
 * the activity showed last. Settings that the activity reads at start are written before
 * MainActivityStart.start().
 */
package syrazo.taximetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.syrazo.trippilite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import syrazo.worktime.models.Works;

/** Through the activity: a shift from the drawer to the work record and the fleet. */
@RunWith(RobolectricTestRunner.class)
public class ShiftActivityTest {

    /**
     * The activity under test, assigned in each test after its settings are written.
     */
    private AjokkiMainActivity a;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        MainActivityStart.fresh();
        settings = new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki");
    }

    private void drawer(int item) {
        // Calls the drawer handler with the real menu item, then idles so the resulting dialog or
        // fragment exists.
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the latest dialog (the shift dialog: odometer, when given, typed first). */
    private static Dialog confirm(Integer odometer) {
        // Acts on the newest dialog, so it must follow the action that opened it.
        Dialog d = ShadowDialog.getLatestDialog();
        if (odometer != null) ((EditText) d.findViewById(R.id.shiftodometer)).setText(String.valueOf(odometer));
        // The shift dialogs may be either AlertDialog type, and each type has its own getButton,
        // so the cast is chosen by type.
        Button ok = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void endedShiftIsSavedAsOneWorkRecordWithItsBreakAndPostedToTheFleet() throws Exception {
        // Registers fleet "F7" with key "key7" and stores the id and key before start, so the
        // ended shift is posted to that fleet.
        MainActivityStart.fleet.addFleet("F7", "Fleet 7", "key7", 3);
        settings.setDbString("fleetid", "F7");
        settings.setDbString("fleetkey", "key7");
        // Counts the works already received, so the wait below notices only the new one.
        int posted = MainActivityStart.fleet.works().size();
        a = MainActivityStart.start();

        drawer(R.id.nav_start_shift);
        confirm(1200);
        assertTrue(settings.getBooleanDefFalse("shiftrun"));
        drawer(R.id.nav_start_break);
        confirm(null);                                                  // a 30-minute break
        // Ends the break from the break dialog, so the break is written into the work's
        // description.
        ShadowDialog.getLatestDialog().findViewById(R.id.endbreakbutton).performClick();
        // the shift began two and a half hours ago
        settings.setDbString("shiftstart", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - 150 * 60000L)));
        // Ending now, with shiftstart set 150 minutes back, gives 150 / 60 = 2.5 hours; the 0.02
        // tolerance covers about a minute of drift.
        drawer(R.id.nav_end_shift);
        confirm(1290);

        List<Works> works = dbHandle.getInstance(a).getAllWorks(true, "admin");
        assertEquals(1, works.size());
        assertEquals(1200, works.get(0).getStartodo());
        assertEquals(1290, works.get(0).getEndodo());
        assertEquals(2.5, works.get(0).getHours(), 0.02);
        String breaks = works.get(0).getDesc();
        // The description reads as the shiftpause string followed by a start and end time in HH:mm
        // form.
        assertTrue(breaks, breaks.matches(a.getString(R.string.shiftpause) + " \\d\\d:\\d\\d - \\d\\d:\\d\\d"));

        // Polls up to 100 times, 100 ms apart, until the FleetServer has received one more work.
        for (int i = 0; i < 100 && MainActivityStart.fleet.works().size() == posted; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JsonObject sent = MainActivityStart.fleet.works().get(posted);
        assertEquals("F7", sent.get("fleetid").getAsString());
        assertEquals(1290, sent.get("endodo").getAsInt());
    }

    @Test
    public void reservedAndFreeSwitchTheButtonAndTheStoredState() {
        // A running shift and onlinestate "1" are stored before start, so the button is live from
        // the first click.
        settings.setBoolean("shiftrun", true);
        settings.setDbString("onlinestate", "1");
        a = MainActivityStart.start();
        Button tran = a.findViewById(R.id.tranbutton);

        // The first click stores RESERVED and the button then offers set_to_free; the second click
        // reverses both.
        tran.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("RESERVED", settings.getDbString("taxidstate", false));
        assertEquals(a.getString(R.string.set_to_free), tran.getText().toString());

        tran.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FREE", settings.getDbString("taxidstate", false));
        assertEquals(a.getString(R.string.set_to_reserved), tran.getText().toString());
    }

    @Test
    public void withoutAShiftNavigationWarnsAndOffersToStartOne() {
        // Automatic time is switched on before start, so the shift check is what blocks
        // navigation.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        a = MainActivityStart.start();
        // The first confirm answers the no-shift warning, and the second fills and confirms the
        // shift dialog with odometer 300.
        drawer(R.id.nav_navigate);
        confirm(null);
        confirm(300);

        assertTrue(settings.getBooleanDefFalse("shiftrun"));
        assertEquals(300, settings.getInt("shifstartodo"));
        // Starting the shift this way does not go on to open the NAVIGATE fragment.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("NAVIGATE"));
    }
}
