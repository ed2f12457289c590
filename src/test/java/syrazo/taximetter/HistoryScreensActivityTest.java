/*
 * Robolectric tests that drive the main activity's navigation drawer and check where each entry
 * leads: the PIN-gated history list, a saved trip's points editor and its route drawn on the main
 * map, and the intents sent for backup, HUD, about and cloud login. Each test begins with
 * MainActivityStart.fresh(), which clears the dbHandle singleton and points the server hosts at a
 * FleetServer. Users, settings and trips are written before start() builds the activity, so the
 * activity reads them during setup. The drawer() helper calls onNavigationItemSelected directly
 * and then idles the main looper, so posted fragment transactions and dialogs exist before any
 * assertion.
 */
package syrazo.taximetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.syrazo.trippilite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import syrazo.activitys.BackupActivity;
import syrazo.activitys.TaxiHudActivity;
import syrazo.taximetter.fragments.TabbedHistory;
import syrazo.taximetter.fragments.pointDataFragment;
import syrazo.taximetter.fragments.aboutFragment;
import users.models.User;
import users.models.Users;

/** Through the activity: the drawer opens the history, backup, HUD, about and cloud screens. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensActivityTest {

    /**
     * The activity under test, set by start(); drawer() and enterPin() read it, so start() must
     * run first in every test.
     */
    private AjokkiMainActivity a;

    @Before
    public void setUp() throws Exception {
        // Runs before every test so that trips and users saved by one test never show up in the
        // next.
        MainActivityStart.fresh();
    }

    private void start() {
        a = MainActivityStart.start();
    }

    private void drawer(int item) {
        // Takes the real menu item from the NavigationView, so the handler gets the same MenuItem
        // a tap would give it.
        MenuItem m = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(item);
        a.onNavigationItemSelected(m);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enterPin(String pin) {
        // Uses whichever dialog appeared last, so it must be called right after the drawer action
        // that shows the PIN dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.EditText_Pwd1)).setText(pin);
        d.findViewById(R.id.okbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void historyAsksTheDriversPin() {
        // Creates an admin user "anna" with PIN "4321" and stores her as the current driver before
        // start, so opening the history asks for her PIN.
        Users users = new Users(RuntimeEnvironment.getApplication());
        users.createUser(new User(0, "anna", "", "4321", "", Users.ROLE_ADMIN, "Anna", false, ""));
        new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki").setDbString("taxidriver", "anna");
        start();

        drawer(R.id.nav_history);
        // A wrong PIN gives the noAccess toast and leaves no HISTORY fragment; the history entry
        // is then selected again, so the next enterPin acts on a new dialog.
        enterPin("1111");
        assertEquals(a.getString(R.string.noAccess), ShadowToast.getTextOfLatestToast());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("HISTORY"));

        drawer(R.id.nav_history);
        enterPin("4321");
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("HISTORY") instanceof TabbedHistory);
    }

    /**
     * Saves one trip whose route has four points ending at latitude 60.13, and whose jsondata
     * holds two stops, "pickup" at "Pier" and "dropoff" at "Museum"; the tests below check these
     * values.
     */
    private static void saveTrip() {
        dbHandle.getInstance(RuntimeEnvironment.getApplication()).saveData("14:05", 5.0, 600, 12.5, "3.2", "00:10:00", "12.50", "",
                "taxi", "0", "0", "d", "Start st 1", "End st 2",
                "[{\"lat\":60.10,\"lng\":24.90,\"sp\":10},{\"lat\":60.11,\"lng\":24.91,\"sp\":10},{\"lat\":60.12,\"lng\":24.92,\"sp\":30},{\"lat\":60.13,\"lng\":24.93,\"sp\":30}]",
                "2024-05-01 14:05:00", "2024-05-01 14:15:00", "600", "", "", "{}",
                "[{\"lat\":60.10,\"lng\":24.90,\"desc\":\"pickup\",\"addr\":\"Pier\",\"time\":\"14:05\"},{\"lat\":60.12,\"lng\":24.95,\"desc\":\"dropoff\",\"addr\":\"Museum\",\"time\":\"14:15\"}]",
                "{}", "admin", "", false, "car1");
    }

    @Test
    public void aLongPressOnATripOpensItsPointsEditor() {
        saveTrip();
        start();
        drawer(R.id.nav_history);
        ListView trips = a.findViewById(R.id.history_list);
        // Calls the long-click listener directly with position 0, which is the only saved trip;
        // the row view is passed as null.
        trips.getOnItemLongClickListener().onItemLongClick(trips, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment editor = a.getSupportFragmentManager().findFragmentByTag("POINTEDIT");
        assertTrue(editor instanceof pointDataFragment);
        // Reads the saved trip back so the editor's "uid" and "json" arguments can be checked
        // against its ID and jsondata.
        TripRecord trip = dbHandle.getInstance(a).getAllTracks("0", "0", true, "").get(0);
        assertEquals(String.valueOf(trip.getID()), editor.requireArguments().getString("uid"));
        assertEquals(trip.getJSONDataRecord(), editor.requireArguments().getString("json"));   // the stops, not the route
        List<String> stops = new ArrayList<>();
        // Casts every overlay on the editor's map to Marker and joins title and snippet, so each
        // entry reads as stop description followed by address, in stored order.
        for (Overlay o : ((org.osmdroid.views.MapView) editor.requireView().findViewById(R.id.pointmap)).getOverlays())
            stops.add(((Marker) o).getTitle() + " " + ((Marker) o).getSnippet());
        assertEquals(List.of("pickup Pier", "dropoff Museum"), stops);
        editor.requireView().findViewById(R.id.pointsave).performClick();   // Save keeps the stops in jsondata
        // After the save, the re-read record still holds the "Museum" stop.
        assertTrue(dbHandle.getInstance(a).getAllTracks("0", "0", true, "").get(0).getJSONDataRecord().contains("Museum"));
    }

    @Test
    public void aSavedTripsRouteIsDrawnWithStartAndEndMarkers() {
        saveTrip();
        start();
        drawer(R.id.nav_history);
        ListView trips = a.findViewById(R.id.history_list);
        // A short click on the only trip draws it on the main map instead of opening the editor.
        trips.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> titles = new ArrayList<>();
        int lines = 0;
        // Counts Polyline overlays and collects marker titles only from overlays whose class is
        // exactly FolderOverlay; the == check leaves out subclasses.
        for (Overlay o : a.mOSMMapView.getOverlays()) {
            if (o instanceof Polyline) lines++;
            if (o.getClass() == FolderOverlay.class)
                for (Overlay m : ((FolderOverlay) o).getItems()) titles.add(((Marker) m).getTitle());
        }
        // Expects two polylines, then start and end markers titled "Start" and "end", with that
        // exact casing.
        assertEquals(2, lines);
        assertEquals(List.of("Start", "end"), titles);
        // idleFor moves the looper clock two seconds ahead, so tasks posted with a delay run
        // before the map centre is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(60.13, a.mOSMMapView.getMapCenter().getLatitude(), 0.001);   // the map moved to the route's end
        // Choosing a trip leaves no HISTORY fragment.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("HISTORY"));
    }

    @Test
    public void backupOpensTheBackupScreen() {
        start();
        drawer(R.id.nav_backup);
        // Backup is opened for a result, and the test expects request code 9999.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BackupActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(9999, started.requestCode);
    }

    @Test
    public void hudOpensTheTaxiHudWithTheActiveRate() {
        start();
        drawer(R.id.nav_hud);
        Intent hud = shadowOf(a).getNextStartedActivity();
        assertEquals(TaxiHudActivity.class.getName(), hud.getComponent().getClassName());
        // The HUD receives the rate text shown in the meter header as its "activerate" extra.
        assertEquals(((TextView) a.findViewById(R.id.tarifheadertext)).getText().toString(), hud.getStringExtra("activerate"));
    }

    @Test
    public void aboutIsShown() {
        start();
        drawer(R.id.nav_about);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("ABOUT") instanceof aboutFragment);
        // The about page shows the app name followed by " 1.0".
        assertEquals(a.getString(R.string.app_name) + " 1.0", ((TextView) a.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void cloudLoginOpensTheCloudPage() {
        start();
        drawer(R.id.nav_cloud);
        // Cloud login opens the page with an ACTION_VIEW intent and checks the intent's data
        // string.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://cloud.example", web.getDataString());
    }
}
