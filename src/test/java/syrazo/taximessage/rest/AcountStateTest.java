/*
 * Checks that AcountState reports the server's answer through its AsyncPost callback. After
 * registering with the in-process server, goOnline sends state 1 for the stored taxiuid and
 * records every callback in told. Full log-out results are prefixed, so they cannot be mistaken
 * for state results.
 */
package syrazo.taximessage.rest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubs.server.FleetServer;
import syrazo.taximessage.message.GetRequestsTest;
import syrazo.taximetter.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class AcountStateTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppSettings settings = new AppSettings(ctx, "SyrazoAjokki");
    private final List<String> told = new ArrayList<>();
    private FleetServer server;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new FleetServer().start(0);
        GetRequestsTest.registerWithRides(ctx, server, settings);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void goOnline() {
        // taxiuid is read on each call, so both requests use the uid stored during setup.
        new AcountState(ctx, settings.getDbString("taxiuid", false), "1", false, new AcountState.AsyncPost() {
            public void stateResult(String result) { told.add(result); }
            public void fullLogOutResult(String result) { told.add("logout " + result); }
        }).execute();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCallerHearsWhetherTheServerTookTheState() {
        goOnline();
        // A changed taxikey makes the second request carry a key the server does not accept. The
        // expected list is success then fails, in call order, with no log-out callback.
        settings.setDbString("taxikey", "rejected");
        goOnline();
        assertEquals(List.of("success", "fails"), told);
    }
}
