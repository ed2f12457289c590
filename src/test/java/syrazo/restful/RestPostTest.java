/*
 * Checks RestPost's device report against the in-process fleet server. Each test seeds per-device
 * flags on the server, runs the report, and records a setting from inside the completion callback.
 * The recorded list shows whether the server's settings were already stored when the caller was
 * told. The stored settings and the server's own records are checked afterwards.
 */
package syrazo.restful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.server.FleetServer;
import syrazo.taximetter.AppSettings;
import syrazo.utils.DeviceID;

@RunWith(RobolectricTestRunner.class)
public class RestPostTest {

    private FleetServer server;
    private AppSettings settings;
    private Context ctx;
    private String device;
    /**
     * Holds one entry per callback, each the value of showpriceonpublic read at that moment.
     */
    private final List<Boolean> showPriceAtCallback = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new FleetServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        settings = new AppSettings(ctx, "SyrazoAjokki");
        settings.setDbString("apphost", server.base());
        device = new DeviceID(ctx).getID();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Uses the shared polling helper, so it returns once the callback has run at least once or
     * after about ten seconds.
     */
    private void report() throws InterruptedException {
        new RestPost(ctx, false, "sha", (result, type) -> showPriceAtCallback.add(settings.getBooleanDefTrue("showpriceonpublic")),
                false, "", "LOGIN").executePostTask();
        ReceipePostTest.waitFor(() -> !showPriceAtCallback.isEmpty());
    }

    @Test
    public void reportAppliesTheServersSettingsBeforeTellingTheCaller() throws Exception {
        // Flags are keyed by this device's id, the same id that the report sends as deviceId.
        server.flags(device).addProperty("hideprice", "true");
        server.flags(device).addProperty("maxusers", 7);
        server.flags(device).addProperty("register", "false");
        report();

        // A single false means the callback ran once and hideprice had already turned the public
        // price off by then. Because getBooleanDefTrue defaults to true, true would mean the
        // setting had not been written yet.
        assertEquals(List.of(false), showPriceAtCallback);
        // If maxusers had not been stored under subsuser, the default 3 would come back.
        assertEquals(7, settings.getIntSetDefault("subsuser", 3));
        assertFalse(settings.getBooleanDefTrue("register_active"));
        assertEquals(device, server.report(device).get("deviceId").getAsString());
    }

    @Test
    public void forcedJoinStoresTheFleetWithItsName() throws Exception {
        // The fleet is registered on the server with its name and key, so the forced join can look
        // them up by id 1001.
        server.addFleet("1001", "Demo Taxi", "k1", 1);
        server.flags(device).addProperty("forcejoin", "true");
        server.flags(device).addProperty("fleetid", "1001");
        report();

        assertEquals("1001", settings.getDbDefStr("fleetid", ""));
        assertEquals("k1", settings.getDbDefStr("fleetkey", ""));
        assertEquals("Demo Taxi", settings.getDbDefStr("fleetname", ""));
        assertTrue(server.fleet("1001").devices.contains(device));
    }
}
