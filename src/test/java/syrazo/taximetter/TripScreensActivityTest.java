/*
 * Robolectric tests of the trip screens reached from the main activity: a stop's description and
 * address, the odometer query at drive start, the navigation view's fixed-price and metered starts
 * with Google Maps or Waze, the subscription gate, and the terms dialog leading into permissions.
 * setUp registers a local broadcast receiver on the meter service's action and collects every
 * intent in toMeter; tests read the last one. unsubscribe resets the PlayBilling paid state and
 * the static mIsSubs after each test, so a subscription never carries into the next.
 */
package syrazo.taximetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.syrazo.trippilite.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Through the activity: the trip screens reach the meter service and the navigation apps. */
@RunWith(RobolectricTestRunner.class)
public class TripScreensActivityTest {

    /**
     * Every broadcast sent to the meter's action, in order; the newest is what a screen just sent.
     */
    private final List<Intent> toMeter = new ArrayList<>();
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        MainActivityStart.fresh();
        settings = new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki");
        // The receiver is registered before the activity starts, so no broadcast is missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { toMeter.add(intent); }
        }, new IntentFilter("com.syrazo.taximetter.gpsservice.trippilite"));
    }

    @After
    public void unsubscribe() {
        // Both the PlayBilling paid state and mIsSubs are static, so they must be cleared after
        // each test.
        stubs.billing.PlayBilling.setPaid(AppBillingManager.SKU_SUBS, false);
        AjokkiMainActivity.mIsSubs = false;
    }

    private static AjokkiMainActivity start() {
        return MainActivityStart.start();
    }

    /**
     * Idles first, so a fragment added by the last click can be found by its tag.
     */
    private static Fragment shown(AjokkiMainActivity a, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void type(Fragment f, int id, String text) {
        ((EditText) f.requireView().findViewById(id)).setText(text);
    }

    @Test
    public void stopDescriptionAndAddressReachTheMeterService() throws Exception {
        AjokkiMainActivity a = start();
        // The appendpoint button opens the STOPREASON page; saving it sends the stop as JSON in
        // the "appendpoint" extra.
        a.findViewById(R.id.appendpoint).performClick();
        Fragment stop = shown(a, "STOPREASON");
        type(stop, R.id.stopdesc, "Airport pickup");
        type(stop, R.id.stopaddr, "Lentoasemantie 1");
        stop.requireView().findViewById(R.id.stopsave).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Parses the newest broadcast, the one the save just sent.
        JSONObject point = new JSONObject(toMeter.get(toMeter.size() - 1).getStringExtra("appendpoint"));
        assertEquals("Airport pickup", point.getString("desc"));
        assertEquals("Lentoasemantie 1", point.getString("addr"));
    }

    /** Starts a private drive from its button, with the GPS on and the "Query odometer" switch as given. */
    private AjokkiMainActivity startDrive(boolean queryOdometer) {
        // The GPS provider is on before start, so the private drive is not held back by location
        // settings.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AjokkiMainActivity a = start();
        // odoenable is set after start but before the click, so it is read when the drive starts.
        settings.setBoolean("odoenable", queryOdometer);
        a.findViewById(R.id.startPrivateDrive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.running);
        return a;
    }

    @Test
    public void odometerReadingIsSentAsCurodo() {
        AjokkiMainActivity a = startDrive(true);
        Fragment odo = shown(a, "ODO");
        // The typed reading goes out with state "curodo" and as the int extra CURODO; the -1
        // default shows a missing extra.
        type(odo, R.id.odovalue, "123456");
        odo.requireView().findViewById(R.id.odosend).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = toMeter.get(toMeter.size() - 1);
        assertEquals("curodo", sent.getStringExtra("state"));
        assertEquals(123456, sent.getIntExtra("CURODO", -1));
    }

    @Test
    public void withTheOdometerQueryOffTheDriveStartsWithoutIt() {
        // With odoenable off, no ODO page is shown after the drive starts.
        assertNull(shown(startDrive(false), "ODO"));
    }

    /** Opens the navigation view from the drawer, in taxi mode with a shift running, and types the address to navigate to. */
    private AjokkiMainActivity navigate(boolean waze, boolean subscribed) {
        // Automatic time and a running shift are set, so the drawer's navigate entry opens the
        // page directly.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        settings.setBoolean("shiftrun", true);
        settings.setBoolean("usewaze", waze);
        // a subscribed device: the test's own call records the purchase in the store stand-in
        stubs.billing.PlayBilling.setPaid(AppBillingManager.SKU_SUBS, subscribed);
        AjokkiMainActivity a = start();
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_navigate));
        type(shown(a, "NAVIGATE"), R.id.navdest, "Mannerheimintie 1");
        shown(a, "NAVIGATE").requireView().findViewById(R.id.navusenav).performClick();
        return a;
    }

    private static Intent startedTo(AjokkiMainActivity a, String view) {
        // Drains started activities and returns the first whose data starts with the prefix;
        // intents read here are consumed.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getData() != null && i.getData().toString().startsWith(view)) return i;
        return null;
    }

    @Test
    public void fixedPriceTripStartsAndGoogleMapsNavigates() {
        AjokkiMainActivity a = navigate(false, true);
        Fragment nav = shown(a, "NAVIGATE");
        // A fixed price of 35 makes the trip start with mFixedPriceVal 35.0.
        type(nav, R.id.navfixedprice, "35");
        nav.requireView().findViewById(R.id.navfixed).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(a.running);
        assertEquals(35.0, a.mFixedPriceVal, 0);
        assertTrue(a.findViewById(R.id.fareBtxt).isShown());   // the meter panel stays when the navigation view closes
        Intent maps = startedTo(a, "google.navigation:");
        // The address is URL-encoded, its space becoming %20, and the intent is aimed at the
        // Google Maps package.
        assertEquals("google.navigation:q=Mannerheimintie%201", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
    }

    @Test
    public void meteredTripStartsAndWazeNavigates() {
        AjokkiMainActivity a = navigate(true, true);
        shown(a, "NAVIGATE").requireView().findViewById(R.id.navmetered).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(a.running);
        assertEquals(0.0, a.mFixedPriceVal, 0);
        // With usewaze on, the metered start opens a Waze link with the same encoded address, and
        // the fixed price stays 0.
        assertEquals("https://waze.com/ul?q=Mannerheimintie%201", startedTo(a, "https://waze.com/").getDataString());
    }

    @Test
    public void withoutSubscriptionOrFreeDrivesNoTripStarts() {
        // Unpaid, with no free drives left, the metered button neither starts a trip nor opens
        // navigation.
        AjokkiMainActivity a = navigate(false, false);
        shown(a, "NAVIGATE").requireView().findViewById(R.id.navmetered).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(a.running);
        assertNull(startedTo(a, "google.navigation:"));
    }

    @Test
    public void acceptingTheTermsRunsThePermissionLoop() {
        // The START status makes the activity show the terms dialog on start.
        GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.START);
        AjokkiMainActivity a = start();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Accepting clears showterms and then asks to ignore battery optimizations as the next
        // started-for-result intent.
        assertFalse(settings.getBooleanDefTrueShared("showterms"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }
}
