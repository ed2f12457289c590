/*
 * Tests for ShiftDialog on a plain Activity, with a ShiftDialogIO that records each callback in
 * calls, so the order of callbacks can be checked; HandleStatics' cash and card totals are tested
 * on the same settings store. A shift is started with queryShiftDetails, then ended with endShift,
 * each confirmed through the latest platform AlertDialog with an odometer value.
 */
package syrazo.taximetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.syrazo.trippilite.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import syrazo.worktime.HandleStatics;

@RunWith(RobolectricTestRunner.class)
public class ShiftDialogTest {

    private Activity activity;
    private AppSettings settings;
    /**
     * Callback labels in the order the dialog fires them; the first test compares the whole list.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Each callback adds a short label; StartShiftDone records both flags, so the start and end
     * calls can be told apart.
     */
    private final ShiftDialog.ShiftDialogIO io = new ShiftDialog.ShiftDialogIO() {
        public void StartShiftDone(boolean started, boolean ended) { calls.add("done " + started + " " + ended); }
        public void UpdateCurrentUser() { calls.add("user"); }
        public void createWork() { calls.add("work"); }
        public void queryShiftBreakTime() { calls.add("break"); }
    };

    @Before
    public void setUp() {
        // A plain Activity is enough, because ShiftDialog needs only a context and the IO
        // callbacks.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        settings = new AppSettings(activity, "SyrazoAjokki");
    }

    /**
     * Types the odometer, presses OK, then idles so the dialog's work finishes before assertions.
     */
    private AlertDialog confirm(int odometer) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.shiftodometer)).setText(String.valueOf(odometer));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void startThenEndStoresTheShiftAndAsksForTheWorkRecord() {
        new ShiftDialog(activity, io).queryShiftDetails(settings);
        AlertDialog start = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) start.findViewById(R.id.shiftdriver)).setText("anna");
        confirm(1200);
        assertTrue(settings.getBooleanDefFalse("shiftrun"));
        assertEquals("anna", settings.getDbString("taxidriver", false));
        assertEquals(1200, settings.getInt("shifstartodo"));
        // The length 19 matches a "yyyy-MM-dd HH:mm:ss" timestamp.
        assertEquals(19, settings.getDbString("shiftstart", false).length());

        new ShiftDialog(activity, io).endShift(settings);
        confirm(1290);
        assertFalse(settings.getBooleanDefFalse("shiftrun"));
        assertEquals(1290, settings.getInt("shiftendodo"));
        assertEquals(19, settings.getDbString("shiftend", false).length());
        // Starting fires user then done(true, false); ending fires work then done(false, true).
        assertEquals(List.of("user", "done true false", "work", "done false true"), calls);
    }

    @Test
    public void endingWithoutAShiftIsRefused() {
        // With no shift running, endShift shows no dialog, gives the noshift toast and calls
        // nothing back.
        new ShiftDialog(activity, io).endShift(settings);
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.noshift), ShadowToast.getTextOfLatestToast());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void cashAndCardPaymentsLandInTheirOwnTotals() throws Exception {
        // Three payments are added (20 cash, 35.5 and 10 card), then the 10 card payment is
        // removed: card 35.5, total 55.5, drives 3 - 1 = 2.
        HandleStatics.appendPayment(20f, settings, false);
        HandleStatics.appendPayment(35.5f, settings, true);
        HandleStatics.appendPayment(10f, settings, true);
        HandleStatics.removePayment(10f, settings, true);
        HandleStatics.addReservedDistance(4.5, settings);
        JSONObject s = new JSONObject(settings.getDbString("shiftstatic", false));
        assertEquals(20.0, s.getDouble("cash"), 1e-6);
        assertEquals(35.5, s.getDouble("card"), 1e-6);
        assertEquals(55.5, s.getDouble("total"), 1e-6);
        assertEquals(2, s.getInt("drives"));
        assertEquals(4.5, s.getDouble("reservedKm"), 1e-6);
    }
}
