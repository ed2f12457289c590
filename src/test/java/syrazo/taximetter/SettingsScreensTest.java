/*
 * Robolectric tests for the settings page, the tariff page and the extra-fee editor as the main
 * activity opens and applies them, checking what lands in AppSettings and in the activity's rate
 * fields. setUp resets the database and hosts, grants every permission the package requests and
 * sets up the Firebase init provider, so the activity starts without prompts. openSettings takes
 * the same path as a drawer tap. Saving is triggered through the settings fragment's home menu
 * item, which stores the fields and closes the page. One test follows an extra fee from the editor
 * through the tariff page and trip start into FusedGPSService and a saved trip's fare.
 */
package syrazo.taximetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.syrazo.trippilite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import syrazo.taximetter.fragments.SettingsTabFragment;
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.utils.helpperUtils;

/** The settings, tariff and extra-fee pages as the main activity opens and applies them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Shared application and the same "SyrazoAjokki" settings store the activity uses; tests write
     * to it before start so the activity reads those values.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = new AppSettings(app, "SyrazoAjokki");

    @Before
    public void setUp() throws Exception {
        MainActivityStart.fresh();
        // Grants each permission in the package's requestedPermissions list, so no permission
        // request interrupts the screens under test.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class, "com.syrazo.trippilite.firebaseinitprovider");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void openSettings(AjokkiMainActivity a) {
        MenuItem item = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings);
        a.onNavigationItemSelected(item);
        idle();
    }

    @Test
    public void theDrawerOpensSettingsButNotDuringATripAndOnlyWithThePinWhenLocked() {
        // Setting running to true mimics a trip in progress; opening settings then shows only the
        // cannotdo toast and adds no SETTINGS fragment.
        AjokkiMainActivity a = ActivityJoinsTest.start();
        FragmentManager fm = a.getSupportFragmentManager();
        a.running = true;
        openSettings(a);
        assertEquals(a.getString(R.string.cannotdo), ShadowToast.getTextOfLatestToast());
        assertNull(fm.findFragmentByTag("SETTINGS"));

        a.running = false;
        // Stores the SHA-256 of "4321" as the lock, so the PIN dialog must hash what is typed
        // before it compares.
        settings.setDbString("tarifpasswd", helpperUtils.sha256("4321"));
        openSettings(a);
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        assertFalse(pin.findViewById(R.id.okbutton).isEnabled());   // nothing typed yet
        ((EditText) pin.findViewById(R.id.EditText_Pwd1)).setText("1111");
        // A wrong four-digit PIN keeps OK disabled, so the check runs as the text changes rather
        // than on the click.
        assertFalse(pin.findViewById(R.id.okbutton).isEnabled());
        assertNull(fm.findFragmentByTag("SETTINGS"));
        ((EditText) pin.findViewById(R.id.EditText_Pwd1)).setText("4321");
        pin.findViewById(R.id.okbutton).performClick();
        idle();
        assertTrue(fm.findFragmentByTag("SETTINGS") instanceof SettingsTabFragment);
        assertEquals("", settings.getDbDefStr("tarifpasswd", "x"));   // OK lifts the lock
    }

    @Test
    public void anAdapterPickedOnTheSettingsPageIsConnected() {
        // One bonded device named "OBDII" on a disabled adapter: picking it must both store it and
        // ask for Bluetooth to be turned on.
        BluetoothAdapter bt = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice obd = bt.getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(obd).setName("OBDII");
        shadowOf(bt).setBondedDevices(Collections.singleton(obd));
        shadowOf(bt).setEnabled(false);
        AjokkiMainActivity a = ActivityJoinsTest.start();
        openSettings(a);
        a.findViewById(R.id.button_change_bth_device).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();

        assertEquals("OBDII", settings.getBTHDevice());
        assertTrue(settings.isODBEnalbed());
        // Skips started-for-result intents until one has request code 3030; if none comes, asked
        // is null and the next assertion fails.
        ShadowActivity.IntentForResult asked;
        do asked = shadowOf(a).getNextStartedActivityForResult();
        while (asked != null && asked.requestCode != 3030);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());   // Bluetooth is off: turn it on first
    }

    @Test
    public void savingTheSettingsPageReloadsTheRatesTheMeterShows() {
        // Taxi mode and currency "SEK" are stored before start; the last assertion checks the page
        // leaves the currency unchanged.
        settings.setBoolean("taximode", true);
        settings.setDbString("taxicurrency", "SEK");
        AjokkiMainActivity a = ActivityJoinsTest.start();
        openSettings(a);
        ((EditText) a.findViewById(R.id.editText1)).setText("2.5");
        ((EditText) a.findViewById(R.id.editText2)).setText("3.5");
        ((SettingsTabFragment) a.getSupportFragmentManager().findFragmentByTag("SETTINGS")).onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();

        // The home item both saves and pops the page, so no fragments remain.
        assertTrue(a.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(3.5, a.mFareRates[1], 1e-6);
        assertEquals(2.5, a.mActiveRate, 1e-6);
        assertEquals(2.5, settings.getDouble("activerate"), 1e-6);
        // The header shows the active rate with two decimals, 2.5 as "2.50".
        assertTrue(((TextView) a.findViewById(R.id.tarifheadertext)).getText().toString().contains("2.50"));
        assertEquals("SEK", settings.getDbDefStr("taxicurrency", ""));   // opening the page keeps the stored currency
    }

    @Test
    public void aTariffPickedOnTheTariffPageBecomesTheActiveRate() {
        settings.setBoolean("taximode", true);
        AjokkiMainActivity a = ActivityJoinsTest.start();
        // tarifbutton2 opens the tariff page; checking tarif_t3 and pressing OK picks the third
        // tariff.
        a.findViewById(R.id.tarifbutton2).performClick();
        idle();
        ((RadioButton) a.findViewById(R.id.tarif_t3)).setChecked(true);
        a.findViewById(R.id.tarif_ok).performClick();
        idle();

        // the first start's tariffs are 0.57, 0.55, 0.66, 0.53
        assertEquals(0.66, a.mActiveRate, 1e-6);
        assertEquals(0.66, settings.getDouble("activerate"), 1e-6);   // what the meter service reads
        // The tariff button's label changes to the picked tariff's name.
        assertEquals(a.getString(R.string.tarif_3), ((TextView) a.findViewById(R.id.tarifbutton2)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.tarifheadertext)).getText().toString().contains("0.66"));
    }

    @Test
    public void anExtraFeeEditedInSettingsIsWhatTheMeterCharges() throws Exception {
        settings.setBoolean("taximode", true);
        // Base price 5.0 is the start fee the final fare adds to.
        settings.setDouble("taxibaseprice", 5.0);
        AjokkiMainActivity a = ActivityJoinsTest.start();
        openSettings(a);
        // The banner on the settings page opens the extra-fee editor.
        a.findViewById(R.id.banner).performClick();
        idle();
        ((EditText) a.findViewById(R.id.extra_name)).setText("Luggage");
        ((CompoundButton) a.findViewById(R.id.only_start_fee)).setChecked(true);
        ((EditText) a.findViewById(R.id.custom_start_fee)).setText("4.5");
        a.findViewById(R.id.extra_save).performClick();
        idle();
        // After saving the fee, the settings page is still added, so the editor returns to it.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("SETTINGS").isAdded());

        a.findViewById(R.id.tarifbutton2).performClick();
        idle();
        Spinner method = a.findViewById(R.id.tarif_method);
        // The spinner entry at the E1 ordinal shows the fee's name, so the entry name and the
        // CALCBY order must stay aligned.
        assertEquals("Luggage", method.getItemAtPosition(Defines.CALCBY.E1.ordinal()));
        method.setSelection(Defines.CALCBY.E1.ordinal());
        a.findViewById(R.id.tarif_ok).performClick();
        idle();

        // The trip start hands the fee's state to the meter service, whose meter then charges it.
        a.findViewById(R.id.bigStopButton).performLongClick();
        // Polls up to 200 times, 20 ms apart, for a started-service intent aimed at
        // FusedGPSService, discarding other services.
        Intent start = null;
        for (int i = 0; i < 200 && start == null; i++) {
            idle();
            Thread.sleep(20);
            Intent s = shadowOf(app).getNextStartedService();
            if (s != null && FusedGPSService.class.getName().equals(s.getComponent().getClassName())) start = s;
        }
        // The trip start passes E1=true to the service; the service is then built from that same
        // intent.
        assertTrue(start.getBooleanExtra("E1", false));
        ServiceController<FusedGPSService> meter = Robolectric.buildService(FusedGPSService.class, start).create().startCommand(0, 1);
        // Destroying the service ends the trip, which makes the meter save it.
        meter.destroy();   // the stop: the meter saves the trip with what it charged
        List<TripRecord> trips = dbHandle.getInstance(app).getAllTracks("0", "0", true, "");
        // Waits up to 500 rounds of 20 ms for the saved trip to appear in the database.
        for (int i = 0; i < 500 && trips.isEmpty(); i++) {
            Thread.sleep(20);
            idle();
            trips = dbHandle.getInstance(app).getAllTracks("0", "0", true, "");
        }
        assertEquals("9.50", trips.get(0).getFare());   // start fee 5.00 + the extra fee 4.50
    }

    @Test
    public void aLoneDotOrACommaLocaleSavesTheFieldsAsMeant() {
        AjokkiMainActivity a = ActivityJoinsTest.start();
        openSettings(a);
        ((EditText) a.findViewById(R.id.CalibrateDistance)).setText("0.5");
        ((EditText) a.findViewById(R.id.editBasePrice)).setText(".");
        ((EditText) a.findViewById(R.id.CalibrateDistanceOBD)).setText(".");
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);   // a comma decimal mark; the fields show a dot
        try {
            ((SettingsTabFragment) a.getSupportFragmentManager().findFragmentByTag("SETTINGS")).onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            idle();
        } finally {
            // Restores the default locale in finally so a failed save cannot leave later tests on
            // the comma locale.
            Locale.setDefault(locale);
        }

        // 0.5 is read correctly under the comma locale, and both lone dots were stored as 0.1.
        assertEquals(0.5f, settings.getDistanceCalibrate(), 1e-6);
        assertEquals(0.1, settings.getDouble("taxibaseprice"), 1e-6);
        assertEquals(0.1f, settings.getDistanceCalibrateOBD(), 1e-6);
    }
}
