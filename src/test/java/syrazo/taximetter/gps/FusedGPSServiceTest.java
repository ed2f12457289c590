/*
 * Robolectric tests of the GPS meter service: each trip is fed four synthetic fixes through the
 * service's private location callback, and is then stopped the way the activity stops it. The trip
 * saved to the database is read back and its receipt's distance, waiting time and fare are checked
 * against the tariff written to the settings in setUp. Private fields are reached by reflection to
 * feed fixes, to kill the meter's timer as if the process had died, and to read a fee flag. A
 * local receiver on the front channel collects every broadcast, so stopAndSave can wait for
 * "saveready" before it reads the database.
 */
package syrazo.taximetter.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.TripRecord;
import syrazo.taximetter.dbHandle;
import syrazo.taximetter.models.ReceipeMode;

@RunWith(RobolectricTestRunner.class)
public class FusedGPSServiceTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppSettings settings = new AppSettings(ctx, "SyrazoAjokki");
    /**
     * Every intent the service sends to the front end, collected in arrival order.
     */
    private final List<Intent> front = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears earlier trips so getAllTracks returns only the trip saved by this test.
        dbHandle.getInstance(ctx).deleteAll();
        settings.setMetric(true);
        settings.setBoolean("taximode", true);
        settings.setBoolean("nokfinalize", false);
        // The tariff the fare asserts assume: base 5.0, active rate 2.0 per km under tariff 1, and
        // fares cut down to steps of 0.01.
        settings.setDouble("taxibaseprice", 5.0);
        settings.setDouble("activerate", 2.0);
        settings.setDouble("dropval", 0.01);
        settings.setInt("activeratenum", 1);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                front.add(intent);
            }
        }, new IntentFilter("com.syrazo.taximetter.trippilite.front"));
    }

    @Test
    public void rideWithWaitingIsSavedWithDistanceAndFare() throws Exception {
        // Waiting price per minute; the fare formula below charges waited * 6.0 / 60 per second
        // waited.
        settings.setDouble("taxiwaitingprice", 6.0);
        ServiceController<FusedGPSService> service = meter(0);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("com.syrazo.taximetter.gpsservice.trippilite").putExtra("state", "waiting"));
        shadowOf(Looper.getMainLooper()).idle();
        // About three timer ticks pass, and at least two are required to count as waiting.
        Thread.sleep(3200);   // the meter's clock is a real one-second Timer

        List<TripRecord> trips = stopAndSave(service);
        assertEquals(1, trips.size());
        ReceipeMode receipt = new Gson().fromJson(trips.get(0).getReceipe(), ReceipeMode.class);
        double km = receipt.getTotalDistance();
        // Four fixes 0.0008 degrees of latitude apart leave three gaps of about 89 m, so about
        // 0.267 km.
        assertEquals(0.267, km, 0.003);
        assertEquals(String.format("%.2fkm", km), trips.get(0).getDistance());
        int waited = receipt.getTotalWaitingSec();
        assertTrue("waited " + waited, waited >= 2);
        // Expected fare is the base plus the distance and waiting charges cut down to 0.01; for
        // example, 0.267 km and 3 s give 0.534 + 0.3 = 0.834, which floors to 0.83, so the fare is
        // 5.83. The 1e-9 keeps a product such as 83.99999 from flooring a cent too low.
        double fare = 5.0 + Math.floor((km * 2.0 + waited * 6.0 / 60.0) * 100 + 1e-9) / 100;
        assertEquals(fare, receipt.getTotalPrice(), 0.001);
        assertEquals(String.format("%.2f", fare), trips.get(0).getFare());
    }

    @Test
    public void aTripResumedAfterACrashKeepsWhatWasMeteredBefore() throws Exception {
        ServiceController<FusedGPSService> first = meter(0);
        // Cancelling the private Timer stops the first service's clock without running onDestroy,
        // so nothing is saved from it.
        Field timer = FusedGPSService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        ((java.util.Timer) timer.get(first.get())).cancel();   // the process dies: no teardown, no save

        // The second service gets fixes 4 to 7, and must keep the first part's distance as well as
        // its own.
        List<TripRecord> trips = stopAndSave(meter(4));
        assertEquals(1, trips.size());
        ReceipeMode receipt = new Gson().fromJson(trips.get(0).getReceipe(), ReceipeMode.class);
        // The jump from fix 3 to fix 4 is not counted, so the total is two parts of 0.267 km and
        // not three plus the gap.
        assertEquals(0.534, receipt.getTotalDistance(), 0.006);   // two parts of 0.267 km
        // Base plus 0.534 km at 2.0 gives 6.068; the 0.03 tolerance covers cutting down to cents
        // and the distance error.
        assertEquals(5.0 + 0.534 * 2.0, receipt.getTotalPrice(), 0.03);
    }

    @Test
    public void aSecondStartCommandLeavesOneMeterListening() throws Exception {
        ServiceController<FusedGPSService> service = meter(0);
        // A second start command with startId 2 is sent to the same service instance.
        service.startCommand(0, 2);
        // One "E5" broadcast must flip the flag exactly once; a receiver registered per start
        // would flip it twice and leave it false.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("com.syrazo.taximetter.gpsservice.trippilite").putExtra("state", "E5"));
        shadowOf(Looper.getMainLooper()).idle();

        Field e5 = FusedGPSService.class.getDeclaredField("E5FeeMode");
        e5.setAccessible(true);
        assertTrue(e5.getBoolean(service.get()));   // toggled once, not once per start
        // Stops and saves the trip so the running timer does not carry over into the next test.
        stopAndSave(service);
    }

    /** A meter service started with the extras AssyncGPSStart sends, fed four fixes about 89 m apart (10 m/s) from the given one on. */
    private ServiceController<FusedGPSService> meter(int from) throws Exception {
        // FIXEDPRICE 0.0 and ACTIVERATE 1 give a metered trip under tariff 1, and AUTOSTART false.
        Intent start = new Intent(ctx, FusedGPSService.class).putExtra("BTHADP", "").putExtra("BTHADDR", "")
                .putExtra("MULTI", 1f).putExtra("LITRE", 1.6f).putExtra("UPDATECYCLE", 200).putExtra("FUEL", 0)
                .putExtra("ACTIVERATE", 1).putExtra("FIXEDPRICE", 0.0).putExtra("AUTOSTART", false);
        ServiceController<FusedGPSService> service = Robolectric.buildService(FusedGPSService.class, start).create().startCommand(0, 1);
        // Fixes are fed straight into the service's own LocationCallback, so no fused location
        // provider is involved.
        Field cb = FusedGPSService.class.getDeclaredField("mLocationCallback");
        cb.setAccessible(true);
        LocationCallback gps = (LocationCallback) cb.get(service.get());
        for (int i = from; i < from + 4; i++) {
            Location fix = new Location("fused");
            // Each fix moves 0.0008 degrees north at a fixed longitude; `from` continues the track
            // where an earlier call stopped.
            fix.setLatitude(60.17 + i * 0.0008);
            fix.setLongitude(24.94);
            fix.setSpeed(10f);
            // Fixes carry the current wall time, so their timestamps line up with the service's
            // real timer.
            fix.setTime(System.currentTimeMillis());
            gps.onLocationResult(LocationResult.create(java.util.Collections.singletonList(fix)));
        }
        return service;
    }

    /** Stops the trip as the activity does (AssyncGPSStop stops the service), waits for "saveready" and reads the saved trips. */
    private List<TripRecord> stopAndSave(ServiceController<FusedGPSService> service) throws Exception {
        // The stop broadcast is delivered first, and then the service is destroyed, which is the
        // order the test relies on for the save.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("com.syrazo.taximetter.gpsservice.trippilite").putExtra("state", "stop"));
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        // Waits up to 200 × 20 ms, about 4 s, for the save, idling the looper so the service's
        // broadcasts reach the receiver.
        for (int i = 0; i < 200 && !saveready(front); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(saveready(front));
        return dbHandle.getInstance(ctx).getAllTracks("0", "0", true, "");
    }

    /**
     * True as soon as any collected intent carries state "saveready"; the order of intents does
     * not matter.
     */
    private static boolean saveready(List<Intent> got) {
        for (Intent i : got) {
            if ("saveready".equals(i.getStringExtra("state"))) return true;
        }
        return false;
    }
}
