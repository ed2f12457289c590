/*
 * Exercises AcceptedRequestFragment and AcceptedDetailFragment inside a bare AppCompatActivity,
 * with the real TabHost enabled through two empty shadow classes. Setup clears dbHandle's static
 * instance by reflection and runs AsyncTasks inline on the calling thread. It then registers the
 * device with the in-process server, which offers it one pending ride and one completed ride. The
 * tests cover the inbox list, the pending tab and its details page, the error toast for an unknown
 * user, and a reply that arrives after the fragment was removed.
 */
package syrazo.taximessage.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syrazo.trippilite.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.server.FleetServer;
import syrazo.taximessage.message.GetRequestsTest;
import syrazo.taximessage.message.Message;
import syrazo.taximetter.AppSettings;
import syrazo.taximetter.dbHandle;
import syrazo.taximetter.models.PendingRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AcceptedRequestFragmentTest.RealTabHost.class, AcceptedRequestFragmentTest.RealTabSpec.class})
public class AcceptedRequestFragmentTest {

    /** Robolectric's TabHost shadows find the tabs only in an activity's own views; these run the real TabHost. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup { }

    // Like RealTabHost, this declares no shadow methods, so TabSpec calls reach the framework's
    // own code.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec { }

    // Implementing OnAcceptView lets the fragment treat its activity as that interface.
    // onCloseAbout does nothing here.
    public static class Host extends AppCompatActivity implements AcceptedRequestFragment.OnAcceptView {
        public void onCloseAbout() { }
    }

    private FleetServer server;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        // Sets dbHandle's static mInstance to null, so a database helper left by an earlier test
        // is not handed back.
        Field f = dbHandle.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        // AsyncTasks run on the calling thread, so registration and the fragments' fetches finish
        // before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new FleetServer().start(0);
        settings = new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki");
        GetRequestsTest.registerWithRides(RuntimeEnvironment.getApplication(), server, settings);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // A String value is stored as a string. Any other value is cast to PendingRequest and stored
    // as Serializable, so another type fails with ClassCastException. The fragment is committed
    // synchronously into the content view, and the looper is then idled so posted work completes.
    private Host open(Fragment fragment, String key, Object value) {
        Bundle args = new Bundle();
        if (value instanceof String) args.putString(key, (String) value); else args.putSerializable(key, (PendingRequest) value);
        fragment.setArguments(args);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void inboxShowsAStoredMessage() {
        Context ctx = RuntimeEnvironment.getApplication();
        dbHandle.getInstance(ctx).insertMessage(new Message("Pick up at 14:00", false, "2024-05-01 10:00:00", 0));
        Host host = open(new AcceptedRequestFragment(), "status", "INBOX");

        ListView inbox = host.findViewById(R.id.recyclerview5);
        // Exactly one row is expected, which depends on the database reset in setUp.
        assertEquals(1, inbox.getAdapter().getCount());
        assertEquals("Pick up at 14:00", ((Message) inbox.getAdapter().getItem(0)).getText());
    }

    @Test
    public void pendingTabListsTheRidesAndTheDetailsShowTheCustomer() {
        Host host = open(new AcceptedRequestFragment(), "status", "PENDING");

        ListView pending = host.findViewById(R.id.recyclerview);
        // registerWithRides added one PENDING ride and one COMPLETED ride, so a single row shows
        // that the tab lists only the pending one.
        assertEquals(1, pending.getAdapter().getCount());
        TextView customer = pending.getAdapter().getView(0, null, pending).findViewById(R.id.ride_customer);
        assertEquals("Liisa", customer.getText().toString());

        // The adapter's item is passed as the data argument, the same PendingRequest that the list
        // shows.
        Host details = open(new AcceptedDetailFragment(), "data", pending.getAdapter().getItem(0));
        assertEquals("Liisa", ((TextView) details.findViewById(R.id.detail_customer)).getText().toString());
        assertEquals("Station", ((TextView) details.findViewById(R.id.detail_pickup)).getText().toString());
    }

    @Test
    public void anUnknownUserGetsTheErrorText() {
        // Replaces the registered uid with one the server does not know.
        settings.setDbString("taxiuid", "999");
        Host host = open(new AcceptedRequestFragment(), "status", "PENDING");

        assertEquals(host.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) host.findViewById(R.id.recyclerview)).getCount());
    }

    @Test
    public void aReplyThatComesAfterTheScreenClosedIsDropped() throws Exception {
        AcceptedRequestFragment rides = new AcceptedRequestFragment();
        Host host = open(rides, "status", "PENDING");
        // Removing the fragment before the reply arrives acts as closing the screen.
        host.getSupportFragmentManager().beginTransaction().remove(rides).commitNow();
        int toasts = ShadowToast.shownToastCount();

        // The callback is called directly with a fail status, which for an attached fragment leads
        // to the error toast. An unchanged toast count shows the reply was ignored.
        rides.AsyncGetResponse(new JSONObject("{\"status\":\"fail\"}"));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
