/*
 * Fetches pending rides through GetRequests after registering the device with the in-process
 * server. registerWithRides is shared with other tests: it points apihost at the server and runs
 * AccountCreate, whose stored taxiuid is then given one PENDING ride and one COMPLETED ride. The
 * fetch callback stores the ride it got and sets a flag, so a callback with null can be told apart
 * from one that never ran.
 */
package syrazo.taximessage.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.FleetServer;
import syrazo.taximessage.rest.AccountCreate;
import syrazo.taximetter.AppSettings;
import syrazo.taximetter.models.PendingRequest;

@RunWith(RobolectricTestRunner.class)
public class GetRequestsTest {

    private FleetServer server;
    private AppSettings settings;
    private PendingRequest got;
    private boolean called;

    /** Registers this device with the taxi-message service (taxiuid, taxikey) and offers it rides. */
    public static void registerWithRides(Context ctx, FleetServer server, AppSettings settings) {
        settings.setDbString("apihost", server.base());
        settings.setDbString("deviceuid", "dev1");
        // Registration must finish before the next lines read taxiuid. Callers therefore make
        // AsyncTasks run inline first, and the looper idle delivers the result.
        new AccountCreate(ctx, 60.1, 24.9, null, "tok").execute();
        shadowOf(Looper.getMainLooper()).idle();
        String uid = settings.getDbString("taxiuid", false);
        server.addRide(uid, ride("r1", "PENDING", "Liisa"));
        server.addRide(uid, ride("r0", "COMPLETED", "Old"));
    }

    /**
     * Builds a ride holding the fields the tests read back. ride_type is always NOW and
     * pickup_address is always Station.
     */
    static JsonObject ride(String id, String status, String customer) {
        JsonObject r = new JsonObject();
        r.addProperty("ride_id", id);
        r.addProperty("ride_type", "NOW");
        r.addProperty("status", status);
        r.addProperty("customer", customer);
        r.addProperty("pickup_address", "Station");
        return r;
    }

    @Before
    public void setUp() throws Exception {
        // With the executor overridden, execute does its background work on this thread, and
        // fetch's looper idle then delivers the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new FleetServer().start(0);
        settings = new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki");
        registerWithRides(RuntimeEnvironment.getApplication(), server, settings);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void fetch() {
        new GetRequests(RuntimeEnvironment.getApplication(), r -> { got = r; called = true; }).execute();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void afterTheTaxiLoginThePendingRideComesBack() {
        fetch();
        // r1 is the PENDING ride, so the COMPLETED r0 must not be the one returned.
        assertEquals("r1", got.getRide_id());
        assertEquals("Liisa", got.getCustomer());
    }

    @Test
    public void anUnknownUserGetsNoRide() {
        settings.setDbString("taxiuid", "999");
        fetch();
        // called shows the callback ran even though it was given null.
        assertTrue(called);
        assertNull(got);
    }
}
