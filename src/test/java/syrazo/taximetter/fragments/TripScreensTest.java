/*
 * Robolectric tests that drive the trip screens by typing into their fields and clicking their
 * buttons, then check what reaches the host activity or the meter's broadcast channel. The nested
 * Host activity implements every fragment callback and records the calls and their values, so each
 * test can compare the recorded state after one click. Fragments are attached with commitNow, so
 * their views exist before any field is typed. The split-price test listens on the local broadcast
 * channel instead, because that dialog talks to the meter and not to the host.
 */
package syrazo.taximetter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippilite.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The trip screens hand what the driver enters to the activity's callbacks or the meter service. */
@RunWith(RobolectricTestRunner.class)
public class TripScreensTest {

    /** Stands in for the main activity: records the callbacks. */
    public static class Host extends FragmentActivity implements StopQueryFragment.OnStopQueryFragment,
            odoQueryFragment.OnOdoQueryView, SplitPriceFragment.OnFragmentInteractionListener, NavigationFragment.OnNaviView {
        /**
         * Callback names in the order they arrive; tests compare its toString, so both order and
         * duplicates matter.
         */
        final List<String> calls = new ArrayList<>();
        JSONObject point;
        /**
         * -1 means no reading has arrived yet, which lets the odometer test tell a refused entry
         * apart from a sent one.
         */
        int odometer = -1;
        String dst;
        double fixedPrice;

        public void sendOBJtoService(JSONObject p) { point = p; }
        public void onCloseOdoQuery() { calls.add("closeodo"); }
        public void onSendOdoBroadcast(int odo) { odometer = odo; }
        public void onCallAction() { calls.add("end"); }
        public void onBigPauseNeeded() { calls.add("pause"); }
        public void onCloseNavigate() { calls.add("closenavi"); }
        /**
         * Folds both booleans into one recorded string so a single assert checks the
         * close-then-start order and the flags together.
         */
        public void StartNavigate(boolean usenav, String d, boolean maspoint, double price) {
            calls.add("start usenav=" + usenav + " fixed=" + maspoint);
            dst = d;
            fixedPrice = price;
        }
        public void jumpTo(GeoPoint geoPoint) { }
        public void locateMe(boolean g) { }
        public void setWaitDialog(boolean set) { }
    }

    /**
     * Builds a fully set-up Host and attaches the fragment synchronously to the content view, so
     * requireView() works as soon as this returns.
     */
    private static Host host(Fragment f) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return host;
    }

    /**
     * Only valid for ids whose view is an EditText; any other view type fails the cast.
     */
    private static void type(Fragment f, int id, String text) {
        ((EditText) f.requireView().findViewById(id)).setText(text);
    }

    /**
     * performClick runs the button's listener on the test thread, so its callbacks are recorded
     * before the next line runs.
     */
    private static void click(Fragment f, int id) {
        f.requireView().findViewById(id).performClick();
    }

    @Test
    public void stopReasonAndAddressGoToTheService() throws Exception {
        StopQueryFragment f = new StopQueryFragment();
        Host host = host(f);
        type(f, R.id.stopdesc, "Airport pickup");
        type(f, R.id.stopaddr, "Lentoasemantie 1");
        click(f, R.id.stopsave);
        assertEquals("Airport pickup", host.point.getString("desc"));
        assertEquals("Lentoasemantie 1", host.point.getString("addr"));
        // Only the HH:mm shape is checked, because the clock time at the moment of the click
        // cannot be predicted.
        assertTrue(host.point.getString("time").matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void odometerReadingIsSentThenTheQueryCloses() {
        odoQueryFragment f = new odoQueryFragment();
        Host host = host(f);
        // A non-numeric reading must send nothing and leave the query open: odometer stays -1 and
        // no callback is recorded.
        type(f, R.id.odovalue, "abc");
        click(f, R.id.odosend);
        assertEquals(-1, host.odometer);
        assertTrue(host.calls.isEmpty());

        // Entering a valid number on the same fragment afterwards shows that the refused entry
        // left the screen still usable.
        type(f, R.id.odovalue, "123456");
        click(f, R.id.odosend);
        assertEquals(123456, host.odometer);
        // The query is closed only after the reading has been sent.
        assertEquals("[closeodo]", host.calls.toString());
    }

    @Test
    public void splitByValueSendsTheAmountToTheMeter() {
        final List<Bundle> sent = new ArrayList<>();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The receiver must be registered before the click, since local broadcasts are not kept
        // for receivers that register later.
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { sent.add(intent.getExtras()); }
        }, new IntentFilter("com.syrazo.taximetter.gpsservice.trippilite"));
        SplitPriceFragment f = new SplitPriceFragment();
        // Shown as a dialog fragment; executePendingTransactions makes its view exist before the
        // fields are typed.
        f.show(host.getSupportFragmentManager(), "split_price_dialog");
        host.getSupportFragmentManager().executePendingTransactions();

        // A comma decimal separator is used, and it must be read as 12.5.
        type(f, R.id.splitvalue, "12,50");
        click(f, R.id.splitbyvalue);
        // LocalBroadcastManager delivers through the main looper, so the receiver only runs once
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sent.size());
        assertEquals("spitbyvalue", sent.get(0).getString("state"));
        assertEquals(12.5, sent.get(0).getDouble("value"), 0);
        assertFalse(sent.get(0).getString("paymentdesc").isEmpty());
        // Splitting goes to the meter service only; no host callback fires.
        assertTrue(host.calls.isEmpty());
    }

    @Test
    public void navigationHandsDestinationAndFixedPriceToStartNavigate() {
        NavigationFragment f = new NavigationFragment();
        Bundle args = new Bundle();
        // With a preset destination and taxi mode on, the fixed-price button is available.
        args.putBoolean("picup", true);
        args.putBoolean("taximode", true);
        args.putString("preset", "Mannerheimintie 1, Helsinki");
        f.setArguments(args);
        Host host = host(f);
        type(f, R.id.navfixedprice, "35");
        click(f, R.id.navfixed);

        // The navigation view closes itself before it hands the trip to StartNavigate.
        assertEquals("[closenavi, start usenav=true fixed=true]", host.calls.toString());
        // The destination reaches the host as a "q=" query with the preset URL-encoded: space
        // becomes %20 and the comma becomes %2C.
        assertEquals("q=Mannerheimintie%201%2C%20Helsinki", host.dst);
        assertEquals(35.0, host.fixedPrice, 0);
    }

    @Test
    public void meteredStartWithoutDestinationIsNotNavigated() {
        NavigationFragment f = new NavigationFragment();
        Bundle args = new Bundle();
        args.putBoolean("taximode", false);
        f.setArguments(args);
        Host host = host(f);
        // Without taxi mode the fixed-price button is hidden, so only the metered start can be
        // clicked.
        assertEquals(View.GONE, f.requireView().findViewById(R.id.navfixed).getVisibility());
        click(f, R.id.navmetered);

        assertEquals("[closenavi, start usenav=false fixed=false]", host.calls.toString());
        // With no destination given, the host receives the literal marker "NONAV" instead of a
        // query.
        assertEquals("NONAV", host.dst);
    }
}
