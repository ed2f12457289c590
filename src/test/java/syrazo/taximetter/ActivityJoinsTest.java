/*
 * Drives AjokkiMainActivity through real first starts against one in-process server whose address
 * replaces every host setting. Setup grants every permission the manifest requests and creates
 * Firebase's init provider before any activity starts. The start helper answers the first-start
 * prompts in a loop. The tests then follow the activity into the speed-camera alert, the fleet
 * login, card checkout, the message centre's pending rides and the permission sequence.
 */
package syrazo.taximetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.syrazo.trippilite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import com.sumup.merchant.api.SumUpAPI;
import com.sumup.merchant.api.SumUpCheckoutActivity;

import stubs.server.FleetServer;
import syrazo.activitys.LoginActivity;
import syrazo.taximessage.fragments.AcceptedRequestFragmentTest;
import syrazo.taximessage.rest.AccountLogin;
import syrazo.taximetter.models.PendingRequest;
import syrazo.taximetter.models.ReceipeMode;
import syrazo.taximetter.odb.TempData;

/** The joins the activity makes to the map, login, payment and message-centre classes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJoinsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = new AppSettings(app, "SyrazoAjokki");
    private FleetServer server;
    private String chargedTotal;

    @Before
    public void setUp() throws Exception {
        server = new FleetServer().start(0);
        // Every host key the app reads is pointed at the same local server.
        for (String key : new String[]{"apihost", "apphost", "receipthost", "sumuphost", "fleeturl"})
            settings.setDbString(key, server.base());
        // Reads the permissions the manifest requests so all of them can be granted up front.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // Registers Firebase's init provider under the app's authority, as the platform would do
        // on launch.
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class, "com.syrazo.trippilite.firebaseinitprovider");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Same polling as ReceipePostTest.waitFor: up to 400 rounds of looper idle and a 25 ms sleep,
     * ending quietly on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** A first start as the user answers it: the terms accepted, each permission granted, each system screen OK. */
    static AjokkiMainActivity start() {
        AjokkiMainActivity a = Robolectric.buildActivity(AjokkiMainActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        // Remembers the request already handled, because getLastRequestedPermission keeps
        // returning it after it is answered.
        ShadowActivity.PermissionsRequest answered = null;
        // Each round answers one prompt, checked in this order. A showing AlertDialog gets its
        // positive button. A new permission request gets an all-zero result array, where each zero
        // is PERMISSION_GRANTED. A pending activity-for-result gets RESULT_OK. The loop stops when
        // nothing is left, or after 20 rounds.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog terms = ShadowDialog.getLatestDialog();
            ShadowActivity.PermissionsRequest p = sa.getLastRequestedPermission();
            ShadowActivity.IntentForResult r;
            if (terms instanceof AlertDialog && terms.isShowing())
                ((AlertDialog) terms).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            else if (p != null && p != answered)
                a.onRequestPermissionsResult((answered = p).requestCode, p.requestedPermissions, new int[p.requestedPermissions.length]);
            else if ((r = sa.getNextStartedActivityForResult()) != null)
                sa.receiveResult(r.intent, Activity.RESULT_OK, null);
            else
                break;
        }
        return a;
    }

    /**
     * Finds a marker cluster overlay on the map by its name, returning null when no overlay has
     * that name.
     */
    private static RadiusMarkerClusterer layer(AjokkiMainActivity a, String name) {
        for (Overlay o : a.mOSMMapView.getOverlays())
            if (o instanceof RadiusMarkerClusterer && name.equals(((RadiusMarkerClusterer) o).getName()))
                return (RadiusMarkerClusterer) o;
        return null;
    }

    @Test
    public void servedCameraRaisesTheAlertWhenAFixComesNearIt() throws Exception {
        // Serves one placemark named Mannerheimintie under the speedcameras KML key.
        server.putKml("speedcameras", "<kml><Document><Placemark><name>Mannerheimintie</name>"
                + "<Point><coordinates>24.9384,60.1699</coordinates></Point></Placemark></Document></kml>");
        AjokkiMainActivity a = start();
        // the camera layer on the map is the licensed feature: the licence stand-in refuses, so none is shown
        assertEquals(null, layer(a, "speedcameras"));
        // the KML refresh RestPost runs caches the served cameras, which the alert reads
        new syrazo.taximetter.assynctasks.AssyncKML(null, app, false, true, null, false, false).execute("").get();

        settings.setBoolean("spcalarm", true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // This point is 0.0011° of latitude north of the camera, roughly 120 m.
        fix.setLatitude(60.1710);
        fix.setLongitude(24.9384);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.map_camera_near, "Mannerheimintie"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTaxiInstallsFirstStartOpensTheFleetLogin() {
        // The first started activity is read straight after setup, before any prompt is answered.
        AjokkiMainActivity a = Robolectric.buildActivity(AjokkiMainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The receipt dialog's SumUp button pays through the (stand-in) card terminal; its answer comes back as 4002. */
    private String payByCard(boolean paid) {
        // The card path is prepared with an installed package of that name and a merchant id, set
        // before the activity starts.
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.kaching.merchant"));
        settings.setDbString("merchantid", "MCHT123");
        AjokkiMainActivity a = start();
        // The receipt object and temp_fare both hold 12.3, the amount the receipt dialog charges.
        ReceipeMode receipt = new ReceipeMode();
        receipt.setTotalPrice(12.3);
        new TempData(app).setReceipeObj(receipt);
        new TempData(app).setDoubleVal("temp_fare", 12.3);
        a.findViewById(R.id.receipe).performClick();
        // setPaid decides the checkout's outcome. The finally block resets it, so later tests
        // start unpaid.
        SumUpAPI.setPaid(paid);
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.button_charge).performClick();
            ShadowActivity.IntentForResult pay = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(4002, pay.requestCode);
            chargedTotal = pay.intent.getStringExtra("total");
            // The intent started for result is run through SumUpCheckoutActivity, and that
            // activity's result code and intent are handed back to the main activity as its
            // activity result.
            SumUpCheckoutActivity terminal = Robolectric.buildActivity(SumUpCheckoutActivity.class, pay.intent).setup().get();
            shadowOf(a).receiveResult(pay.intent, shadowOf(terminal).getResultCode(), shadowOf(terminal).getResultIntent());
        } finally {
            SumUpAPI.setPaid(false);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the message shown by the newest dialog once the result has been handled.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textmsg)).getText().toString();
    }

    /**
     * Builds a PackageInfo that carries only a package name and a version name.
     */
    private static PackageInfo packageInfo(String name) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.versionName = "1";
        return p;
    }

    @Test
    public void anUnpaidCardPaymentEndsInTheFailureNotice() {
        assertEquals(app.getString(R.string.paymentnok), payByCard(false));
    }

    @Test
    public void aCardPaymentTheTestSetsPaidEndsInTheSuccessNotice() {
        assertTrue(payByCard(true).startsWith(app.getString(R.string.paymentok) + " Transaction successful TX"));
        assertEquals("12.3", chargedTotal);   // the fare as shown, not its binary approximation
    }

    @Test
    @Config(shadows = {AcceptedRequestFragmentTest.RealTabHost.class, AcceptedRequestFragmentTest.RealTabSpec.class})
    public void thePendingRequestsItemListsTheStandInsRidesForTheLoggedInDevice() throws Exception {
        // The message centre is switched on and a device uid is set before the start.
        settings.setBoolean("taximsgcenter", true);
        settings.setDbString("deviceuid", "dev1");
        AjokkiMainActivity a = start();
        // the message service's login as the FCM token starts it: a new device is refused, so it registers
        new AccountLogin(a, null, a).execute();
        // Polls until registration has stored a taxiuid longer than one character.
        waitFor(() -> settings.getDbString("taxiuid", false).length() > 1);
        JsonObject ride = new JsonObject();
        ride.addProperty("ride_id", "r1");
        ride.addProperty("status", "PENDING");
        ride.addProperty("customer", "Liisa");
        server.addRide(settings.getDbString("taxiuid", false), ride);

        // Selects the drawer item as a tap would, then switches the tab host to its second tab,
        // where the pending list is.
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.pending_requests));
        shadowOf(Looper.getMainLooper()).idle();
        ((TabHost) a.findViewById(R.id.tabshost)).setCurrentTab(1);
        ListView pending = a.findViewById(R.id.recyclerview);
        // The list fills asynchronously, so the test polls for its single row.
        waitFor(() -> pending.getCount() == 1);
        assertEquals("Liisa", ((PendingRequest) pending.getAdapter().getItem(0)).getCustomer());
    }

    @Test
    public void aRefusedBackgroundLocationStartsNoLocatingAndTheQuestionsGoOn() {
        AjokkiMainActivity a = start();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Drops the listeners that start registered, iterating over a copy because removeUpdates
        // changes the list. The emptiness check then sees only what the refused answer adds.
        for (LocationListener l : new ArrayList<>(shadowOf(lm).getLocationUpdateListeners())) lm.removeUpdates(l);
        // Marking the battery question as done makes permissionLoop go on to the next question.
        GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.BATTERY_QUERY_DONE);
        a.permissionLoop();   // the background location question
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Answers the request it made with a single denied result.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // the questions after it: storage (which this Android answers itself), then notifications
        assertEquals(40999, shadowOf(a).getLastRequestedPermission().requestCode);
    }
}
