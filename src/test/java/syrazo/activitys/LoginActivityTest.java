/*
 * Drives LoginActivity against a FleetServer stub, with "apihost" and "apphost" set to its base
 * address. One account is in fleet "1001", which has key k1 and two device places. The tests cover
 * four paths. A correct login or a scanned fleet QR code must store the fleet id, key, url and
 * name, open AjokkiMainActivity and register one device. A wrong password must show the error
 * text, and an empty one must be refused. A fleet with all places taken must be refused. Server
 * replies arrive asynchronously, so the tests poll with waitFor instead of asserting at once.
 */
package syrazo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.syrazo.trippilite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.server.FleetServer;
import syrazo.taximetter.AjokkiMainActivity;
import syrazo.taximetter.AppSettings;
import syrazo.utils.DeviceID;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private FleetServer server;
    private AppSettings settings;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = new FleetServer().start(0);
        server.addFleet("1001", "Demo Taxi", "k1", 2);
        server.addAccount("driver@demo.example", "secret", "1001", true);
        ctx = RuntimeEnvironment.getApplication();
        settings = new AppSettings(ctx, "SyrazoAjokki");
        // Both hosts point at the stub, so every request the activity makes reaches it.
        settings.setDbString("apihost", server.base());
        settings.setDbString("apphost", server.base());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times, 25 ms apart, for roughly ten seconds, idling the main looper
        // each time. On timeout it returns quietly, and the assertion that follows reports the
        // failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private LoginActivity logIn(String email, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.email)).setText(email);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        // Only fills in the fields and clicks; callers do their own waiting for the result.
        a.findViewById(R.id.btn_login).performClick();
        return a;
    }

    private void assertMainScreenOpenedWithFleet(LoginActivity a) throws InterruptedException {
        // peekNextStartedActivity leaves the intent in place; getNextStartedActivity on the next
        // line takes it out.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(AjokkiMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1001", settings.getDbDefStr("fleetid", ""));
        assertEquals("k1", settings.getDbDefStr("fleetkey", ""));
        // The stored fleet url is the server base with a trailing slash.
        assertEquals(server.base() + "/", settings.getDbDefStr("fleeturl", ""));
        assertEquals("Demo Taxi", settings.getDbDefStr("fleetname", ""));
        // Device registration can finish after the main screen starts, so it is waited for on its
        // own.
        waitFor(() -> server.fleet("1001").devices.size() == 1);
        assertEquals(1, server.fleet("1001").devices.size());
    }

    @Test
    public void rightPasswordSavesTheFleetAndOpensTheMainScreen() throws Exception {
        assertMainScreenOpenedWithFleet(logIn("driver@demo.example", "secret"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndEmptyFieldIsRefused() throws Exception {
        LoginActivity a = logIn("driver@demo.example", "wrong");
        TextView error = a.findViewById(R.id.errorMessage);
        waitFor(() -> error.getText().length() > 0);
        // The expected message is the password_error string followed by " (error_29)".
        assertEquals(ctx.getString(R.string.password_error) + " (error_29)", error.getText().toString());

        ((EditText) a.findViewById(R.id.password)).setText("");
        a.findViewById(R.id.btn_login).performClick();
        // The empty password is refused with this toast. Nothing is started and no fleet id is
        // saved, as the next two checks show.
        assertEquals("Enter password!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("", settings.getDbDefStr("fleetid", ""));
    }

    @Test
    public void qrCodeJoinsTheFleet() throws Exception {
        server.flags(new DeviceID(ctx).getID()).addProperty("integrate", "true"); // the server allows joining by QR
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The activity loads this device's flags on startup. The test waits until "integrate" is
        // saved before pressing the QR button.
        waitFor(() -> settings.getBooleanDefFalse("integrate"));
        a.findViewById(R.id.readfleet_id).performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(SimpleScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The scan result carries the same fleet, key, url and name as the password login, so the
        // same assertions apply.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "{\"fleet\":\"1001\",\"api\":\"k1\",\"url\":\"" + server.base() + "/\",\"name\":\"Demo Taxi\"}"));
        assertMainScreenOpenedWithFleet(a);
    }

    @Test
    public void usedUpLicenceRefuses() throws Exception {
        // With both of the fleet's two places taken, this login must be refused.
        server.fleet("1001").devices.add("device-a");
        server.fleet("1001").devices.add("device-b");
        LoginActivity a = logIn("driver@demo.example", "secret");
        waitFor(() -> ctx.getString(R.string.nolis).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ctx.getString(R.string.nolis), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("", settings.getDbDefStr("fleetid", ""));
        // This device's id must not have been added to the full fleet.
        assertTrue(!server.fleet("1001").devices.contains(settings.getDbDefStr("deviceid", "")));
    }
}
