package syrazo.taximessage.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import syrazo.taximessage.TestRidesServer;
import syrazo.taximetter.AppSettings;
import syrazo.taximetter.models.PendingRequest;

@RunWith(RobolectricTestRunner.class)
public class GetRequestsTest {

    private TestRidesServer server;
    private AppSettings settings;
    private PendingRequest got;
    private boolean called;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new TestRidesServer();
        server.addRide("42", "k42", new JSONObject().put("ride_id", "r1").put("status", "PENDING").put("customer", "Liisa"));
        server.addRide("42", "k42", new JSONObject().put("ride_id", "r0").put("status", "COMPLETED").put("customer", "Old"));
        settings = new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki");
        settings.setDbString("apihost", server.base());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void fetch(String uid, String key) {
        settings.setDbString("taxiuid", uid);
        settings.setDbString("taxikey", key);
        Context ctx = RuntimeEnvironment.getApplication();
        new GetRequests(ctx, r -> { got = r; called = true; }).execute();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void afterTheTaxiLoginThePendingRideComesBack() {
        fetch("42", "k42");
        assertEquals("r1", got.getRide_id());
        assertEquals("Liisa", got.getCustomer());
    }

    @Test
    public void anUnknownUserGetsNoRide() {
        fetch("7", "k7");
        assertEquals(true, called);
        assertNull(got);
    }
}
