/*
 * Checks the settings page in three ways. Saving should write each entered value where the
 * settings getters read it and close through the host. Reopening should show stored values.
 * Switching OBD off while the poll service runs should broadcast a stop. Each test opens the page
 * in a bare AppCompat host with the map theme argument, and saving is triggered the way the
 * toolbar's up button does it, by handing a home menu item to onOptionsItemSelected.
 */
package syrazo.taximetter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippilite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.services.BTPollServiceAjokki;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabFragmentTest {

    private final AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki");
    /** A plain AppCompat host (the page sets its toolbar as the action bar). */
    public static class Host extends AppCompatActivity implements SettingsTabFragment.OnSettingsView {
        boolean closed;
        /**
         * Holds the rate the page reports while loading; the reopen test checks it.
         */
        double activeFare;

        @Override public void onCloseSettings() { closed = true; }
        @Override public void setActiveFare(double rate) { activeFare = rate; }
        @Override public void changeTHEME(String theme) { }
        @Override public void restartME() { }
        @Override public void onSetBTHdevice(String device, boolean connectAutomatically) { }
        @Override public void openExtraFragment() { }
        @Override public void openFuelFragment() { }
        @Override public void setOBDDisp() { }
        @Override public void allOBDDispOff(boolean exit) { }
        @Override public void enableSpeedCameras(boolean state) { }
        @Override public void setConsents() { }
        @Override public void activeGPSSearch() { }
    }

    private Host host;
    private SettingsTabFragment page;

    private void open() {
        // setup takes the activity through create, start and resume, so the fragment can be added
        // right away.
        host = Robolectric.buildActivity(Host.class).setup().get();
        page = new SettingsTabFragment();
        Bundle args = new Bundle();
        // The page reads its theme from this argument.
        args.putString("ctheme", "MAP");
        page.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
    }

    private void type(int id, String text) {
        ((EditText) host.findViewById(id)).setText(text);
    }

    @Test
    public void savingStoresWhatWasEnteredAndClosesThroughTheHost() {
        open();
        type(R.id.carid, "ABC-123");
        type(R.id.driverid, "7");
        // editText2 feeds the second day tariff (index 1), and editnight1 feeds the first night
        // tariff (index 0), as the assertions below read them.
        type(R.id.editText2, "2.5");
        type(R.id.editnight1, "3.1");
        type(R.id.editBasePrice, "4.9");
        type(R.id.CalibrateDistanceOBD, "0.9");
        ((RadioButton) host.findViewById(R.id.radioButtonTaxiDrive)).setChecked(true);
        ((RadioButton) host.findViewById(R.id.radionight)).setChecked(true);

        // The home item is what makes the page save and close. Idling the looper lets the removal
        // finish before the fragment list is checked.
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ABC-123", settings.getDbString("vechileid", false));
        assertEquals("7", settings.getDbString("taxidriver", false));
        assertEquals(2.5, settings.getTariffs()[1], 0);
        assertEquals(3.1, settings.getNightTariffs()[0], 0);
        assertEquals(4.9, settings.getDouble("taxibaseprice"), 0);
        assertEquals(0.9f, settings.getDistanceCalibrateOBD(), 0);
        assertTrue(settings.getBooleanDefFalse("taximode"));
        // With the night button checked, the stored price mode is 20.
        assertEquals(20, settings.getInt("taxipricemode"));
        assertTrue(host.closed);
        // The page removes itself from the fragment manager in addition to calling
        // onCloseSettings.
        assertTrue(host.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void reopenedPageShowsTheNightRateCalibrationAndDeviceAndKeepsTheAddress() {
        // Price mode 20 with a first night tariff of 3.1 means the page should report 3.1 as the
        // active fare when it opens.
        settings.setInt("taxipricemode", 20);
        settings.setNightTariff(3.1f, 0);
        settings.setDistanceCalibrateOBD(0.7f);
        settings.setODBDevice("OBDII", "00:11:22:33:44:55");
        open();

        assertEquals(3.1, host.activeFare, 0);
        // The calibration is shown from the float 0.7f as 0.7, not as the longer digits of its
        // double widening.
        assertEquals("0.7", ((TextView) host.findViewById(R.id.CalibrateDistanceOBD)).getText().toString());
        assertEquals("OBDII", ((TextView) host.findViewById(R.id.bth_dev_text)).getText().toString());

        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The page shows only the device name, yet saving without touching the device must keep
        // the stored Bluetooth address.
        assertEquals("00:11:22:33:44:55", settings.getBTHDevAddr());
    }

    @Test
    public void turningObdOffWhilePollingTellsTheActivityThePollIsOff() {
        settings.setODB(true);
        // A fake running-service entry for the poll service, so that the page sees polling as
        // active when it opens.
        ActivityManager.RunningServiceInfo poll = new ActivityManager.RunningServiceInfo();
        poll.service = new ComponentName(RuntimeEnvironment.getApplication(), BTPollServiceAjokki.class);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(poll));
        final String[] got = new String[1];
        // Listens for the local broadcast action sent to the front activity; its obdpoll extra
        // carries the command.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent.getStringExtra("obdpoll");
            }
        }, new IntentFilter("com.syrazo.taximetter.trippilite.front"));
        open();

        ((CompoundButton) host.findViewById(R.id.obdModeSW)).setChecked(false);
        // Local broadcasts are delivered on the main looper, so it must be idled before got is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("disable", got[0]);
    }
}
