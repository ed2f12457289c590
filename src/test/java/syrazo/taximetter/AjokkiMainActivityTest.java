/*
 * Runs the main activity end to end under Robolectric. AsyncTasks run inline, every host setting
 * points at an in-process server, and the activity starts through launch, which creates Firebase's
 * provider and idles the main looper. Trips are driven by pressing the bottom bar's start button
 * and then feeding locations straight into the FusedGPSService it started, through that service's
 * private callback. tearDown resets PlayBilling's paid flag and mIsSubs, and destroys the activity
 * and any meter service, since static state and broadcast registrations outlive a single test.
 */
package syrazo.taximetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.syrazo.trippilite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.billing.PlayBilling;
import stubs.server.FleetServer;
import syrazo.taximessage.fragments.AcceptedDetailFragment;
import syrazo.taximessage.fragments.AcceptedRequestFragmentTest;
import syrazo.taximessage.message.Message;
import syrazo.taximessage.message.TaxiMessagingService;
import syrazo.taximetter.fragments.SplitPriceFragment;
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.models.Driver;
import syrazo.taximetter.models.PendingRequest;
import syrazo.taximetter.models.ReceipeMode;
import syrazo.taximetter.odb.TempData;
import syrazo.taximetter.services.HeadDisplayService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AcceptedRequestFragmentTest.RealTabHost.class, AcceptedRequestFragmentTest.RealTabSpec.class})
public class AjokkiMainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = new AppSettings(app, "SyrazoAjokki");
    private FleetServer server;
    // Assigned by start or launch in every test, because tearDown pauses and destroys it without a
    // null check.
    private ActivityController<AjokkiMainActivity> activity;
    // The current trip's meter service, or null once a test has destroyed it itself.
    private ServiceController<FusedGPSService> meter;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new FleetServer().start(0);
        for (String key : new String[]{"apihost", "apphost", "receipthost", "sumuphost", "fleeturl"})
            settings.setDbString(key, server.base());
    }

    @After
    public void tearDown() {
        PlayBilling.setPaid("trippi_subs_month", false);
        AjokkiMainActivity.mIsSubs = false;
        activity.pause().stop().destroy();   // its receivers leave the LocalBroadcastManager, which outlives a test
        if (meter != null) meter.destroy();   // and the meter's clock with its service
        server.stop();
    }

    private AjokkiMainActivity start() {
        activity = launch(null);
        return activity.get();
    }

    /** The main activity as the platform starts it, for the given intent (null: the launcher's). */
    private static ActivityController<AjokkiMainActivity> launch(Intent intent) {
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class, "com.syrazo.trippilite.firebaseinitprovider");
        // setup runs create, start and resume, and the idle then lets the startup work posted to
        // the main thread run.
        ActivityController<AjokkiMainActivity> started = Robolectric.buildActivity(AjokkiMainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private static String text(AjokkiMainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartShowsTheTaxiMeterAtZero() {
        AjokkiMainActivity a = start();
        // A first start turns taxi mode on.
        assertTrue(settings.getBooleanDefFalse("taximode"));
        assertEquals(0.0, Double.parseDouble(text(a, R.id.fareBtxt)), 0);
        // Only the leading "0 " is checked, whatever distance unit follows it.
        assertTrue(text(a, R.id.distanceBtxt), text(a, R.id.distanceBtxt).startsWith("0 "));
        assertEquals("00:00:00", text(a, R.id.timeBtxt));
        assertEquals(a.getString(R.string.taxi_free), text(a, R.id.taxistate));
    }

    @Test
    public void tripFromTheBigButtonEndsInTheReceiptAndIsSaved() throws Exception {
        readyForTrips();
        settings.setDouble("taxibaseprice", 5.0);
        AjokkiMainActivity a = start();
        ServiceController<FusedGPSService> service = trip(a);
        // Waits at most 100 rounds of 50 ms, about five seconds, for the time display to leave
        // 00:00:00.
        for (int i = 0; i < 100 && text(a, R.id.timeBtxt).equals("00:00:00"); i++) {   // the meter's clock: a real one-second Timer
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        a.findViewById(R.id.navigation_start).performClick();        // now "Stop": the pay menu
        shadowOf(Looper.getMainLooper()).idle();
        // The pay menu is a SplitPriceFragment under the split_price_dialog tag, and its splitend
        // button ends the trip.
        SplitPriceFragment pay = (SplitPriceFragment) a.getSupportFragmentManager().findFragmentByTag("split_price_dialog");
        pay.requireView().findViewById(R.id.splitend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.running);
        service.destroy();                                             // the system stops it after AssyncGPSStop
        // Cleared so that tearDown does not destroy the service a second time.
        meter = null;
        // Polls up to 200 rounds of 20 ms, about four seconds, for this activity's receipt dialog.
        for (int i = 0; i < 200 && receipt() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The finished trip must be the only stored one, because readyForTrips deleted all trips
        // first.
        List<TripRecord> trips = dbHandle.getInstance(app).getAllTracks("0", "0", true, "");
        assertEquals(1, trips.size());
        ReceipeMode saved = new Gson().fromJson(trips.get(0).getReceipe(), ReceipeMode.class);
        assertTrue("fare " + saved.getTotalPrice(), saved.getTotalPrice() > 5.0);  // start fee and distance
        // The stored fare is the total formatted to two decimals in the default locale, so 6.246
        // would be stored as "6.25".
        assertEquals(String.format("%.2f", saved.getTotalPrice()), trips.get(0).getFare());
        String receipt = ((TextView) receipt().findViewById(R.id.summa)).getText().toString();
        assertTrue(receipt, receipt.contains(trips.get(0).getFare()));
    }

    /** Before the first start: a subscribed device, a shift running and the GPS on. */
    private void readyForTrips() {
        // Clears all stored trips, so the trip count checked later starts at zero.
        dbHandle.getInstance(app).deleteAll();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PlayBilling.setPaid("trippi_subs_month", true);
        settings.setBoolean("shiftrun", true);
    }

    /** Starts a trip from the bottom bar and feeds the meter service it started ten fixes, about 89 m apart. */
    private ServiceController<FusedGPSService> trip(AjokkiMainActivity a) throws Exception {
        a.findViewById(R.id.navigation_start).performClick();        // first use: what the button starts
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Picking item 0 chose what the button starts, so this second press starts the trip.
        a.findViewById(R.id.navigation_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.running);

        // The service start is read from the application and then created and started by hand,
        // since Robolectric does not run started services on its own.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FusedGPSService.class.getName(), started.getComponent().getClassName());
        ServiceController<FusedGPSService> service = meter = Robolectric.buildService(FusedGPSService.class, started).create().startCommand(0, 1);
        // The private mLocationCallback is read by reflection, so locations reach the meter
        // directly without any location provider.
        Field cb = FusedGPSService.class.getDeclaredField("mLocationCallback");
        cb.setAccessible(true);
        LocationCallback gps = (LocationCallback) cb.get(service.get());
        for (int i = 0; i < 10; i++) {
            Location fix = new Location("fused");
            // Nine steps of 0.0008° of latitude span 0.0072°, roughly 800 m from the first point
            // to the last.
            fix.setLatitude(60.17 + i * 0.0008);
            fix.setLongitude(24.94);
            fix.setSpeed(10f);
            fix.setTime(System.currentTimeMillis());
            gps.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void aTripStartedAfterSwitchingToNightIsChargedTheNightRate() throws Exception {
        readyForTrips();
        // The day mode set here is switched to night by pressing btday before the trip, so
        // taxibasenightprice becomes the start fee.
        settings.setInt("taxipricemode", 10);   // day
        settings.setDouble("taxibasenightprice", 7.0);
        settings.setDouble("dropval", 0.01);
        AjokkiMainActivity a = start();
        a.findViewById(R.id.btday).performClick();
        trip(a);

        TempData metered = new TempData(app);
        double km = metered.getDoubleVal("temp_distance_num");
        // The expected fare is the night start fee plus the distance charge, cut down to whole
        // cents. For example, 0.8 km gives 7.0 + floor(112.0)/100 = 8.12. The 1e-9 keeps a product
        // such as 111.9999999 from flooring one cent too low.
        assertEquals(7.0 + Math.floor(km * 1.4 * 100 + 1e-9) / 100, metered.getDoubleVal("temp_fare"), 0.001);   // night tariff 1: 1.40/km
    }

    @Test
    public void aPartPaymentOnTheFirstLaunchLeavesTheMeterRunning() throws Exception {
        readyForTrips();
        AjokkiMainActivity a = start();
        trip(a);
        final List<String> told = new ArrayList<>();
        // Registered after the trip has started, so told holds only the states broadcast from the
        // pay menu onward.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { told.add(intent.getStringExtra("state")); }
        }, new IntentFilter("com.syrazo.taximetter.gpsservice.trippilite"));
        a.findViewById(R.id.navigation_start).performClick();        // the pay menu, meter paused
        shadowOf(Looper.getMainLooper()).idle();
        SplitPriceFragment pay = (SplitPriceFragment) a.getSupportFragmentManager().findFragmentByTag("split_price_dialog");
        ((android.widget.EditText) pay.requireView().findViewById(R.id.splitvalue)).setText("4.00");
        pay.requireView().findViewById(R.id.splitbyvalue).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(a.running);
        assertFalse(a.paused);
        assertEquals("resume", told.get(told.size() - 1));   // the meter goes on, not into waiting
    }

    @Test
    public void aMessagesStartOpensTheMessageCentreOnce() {
        settings.setBoolean("taximsgcenter", true);
        // Starts with START_VIEW set to messages. The pause and resume then check that resuming
        // adds no second MESSAGES entry.
        activity = launch(new Intent(app, AjokkiMainActivity.class).putExtra("START_VIEW", "messages"));
        activity.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        androidx.fragment.app.FragmentManager fm = activity.get().getSupportFragmentManager();
        int messages = 0;
        // Counts the back stack entries named MESSAGES, of which exactly one is expected.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++)
            if ("MESSAGES".equals(fm.getBackStackEntryAt(i).getName())) messages++;
        assertEquals(1, messages);
        assertNull(fm.findFragmentByTag("ABOUT"));   // no ride: no details page
    }

    @Test
    public void pushMessagesReachTheInboxTheMainScreenAndTheRideDetails() {
        settings.setBoolean("taximsgcenter", true);
        start();
        // The push service is created directly, and onMessageReceived is called as a delivered
        // push would call it.
        TaxiMessagingService fcm = Robolectric.setupService(TaxiMessagingService.class);

        fcm.onMessageReceived(new RemoteMessage.Builder("fleet@fcm.example").addData("type", "message").addData("message", "Pick up at 14:00").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Pick up at 14:00"));   // the popup
        // Launching with the notification's intent opens the inbox, which must list the pushed
        // text.
        ActivityController<AjokkiMainActivity> inbox = launch(notified());
        android.widget.ListView listed = inbox.get().findViewById(R.id.recyclerview5);
        assertEquals("Pick up at 14:00", ((Message) listed.getAdapter().getItem(0)).getText());
        // Destroyed here, because tearDown handles only the activity stored in the field.
        inbox.pause().stop().destroy();

        // A ride push carries the ride as JSON. Its notification must open AcceptedDetailFragment
        // under ABOUT, with that ride as the data argument.
        fcm.onMessageReceived(new RemoteMessage.Builder("fleet@fcm.example").addData("type", "ride").addData("message", "New ride")
                .addData("ride", "{\"ride_id\":\"r9\",\"customer\":\"Liisa\"}").build());
        ActivityController<AjokkiMainActivity> ride = launch(notified());
        androidx.fragment.app.Fragment details = ride.get().getSupportFragmentManager().findFragmentByTag("ABOUT");
        assertTrue(details instanceof AcceptedDetailFragment);
        assertEquals("Liisa", ((PendingRequest) details.requireArguments().getSerializable("data")).getCustomer());
        ride.pause().stop().destroy();
    }

    /** What the newest push notification opens; the notification is then cleared. */
    private Intent notified() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent opens = null;
        // Keeps the last matching notification in getAllNotifications' order. If none matches,
        // opens stays null and the assertion below throws a NullPointerException. cancelAll makes
        // the next call see only new notifications.
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (n.contentIntent != null && "messages".equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("START_VIEW")))
                opens = shadowOf(n.contentIntent).getSavedIntent();
        nm.cancelAll();
        assertEquals(AjokkiMainActivity.class.getName(), opens.getComponent().getClassName());
        return opens;
    }

    // Searches the view tree depth-first for a TextView whose text contains the given string.
    private static boolean shows(android.view.View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** This activity's receipt dialog (activities of other tests may still hear the meter's broadcasts). */
    private android.app.Dialog receipt() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            android.content.Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && c != activity.get()) c = ((android.content.ContextWrapper) c).getBaseContext();
            if (c == activity.get() && d.isShowing() && d.findViewById(R.id.summa) != null) return d;
        }
        return null;
    }

    @Test
    public void outsideTaxiModeTheReceiptButtonShowsTheLastTrip() {
        // With the first start skipped and taxi mode off, the activity opens in normal mode.
        settings.setFirstTime(false);
        settings.setBoolean("taximode", false);
        ReceipeMode last = new ReceipeMode();
        last.setTotalPrice(12.5);
        TempData temp = new TempData(app);
        temp.setReceipeObj(last);
        temp.setDoubleVal("temp_fare", 12.5);
        AjokkiMainActivity a = start();
        a.findViewById(R.id.receipe).performClick();
        String receipt = ((TextView) receipt().findViewById(R.id.summa)).getText().toString();
        // The 12.5 total shows on the receipt as 12.50.
        assertTrue(receipt, receipt.contains("12.50"));

        shadowOf(app).checkActivities(true);   // no app prints for the starpassprnt scheme
        // No app handles the print intent, so the click is expected to end in the error toast.
        receipt().findViewById(R.id.starpass).performClick();
        assertEquals(a.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOnlineFreeTaxiIsPublishedWhereItIs() throws Exception {
        readyForTrips();
        // onlinestate 1 with no trip running is expected to publish the taxi as FREE.
        settings.setDbString("onlinestate", "1");
        AjokkiMainActivity a = start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.1699);
        fix.setLongitude(24.9384);
        a.pushFireBaseLocation(fix);

        // Reads the private values map of the FirebaseDatabase class on the test classpath by
        // reflection, to find what was written.
        Field values = FirebaseDatabase.class.getDeclaredField("values");
        values.setAccessible(true);
        Driver driver = null;
        // The last entry under online_drivers/ wins. If there is none, driver stays null and the
        // next line throws.
        for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) values.get(FirebaseDatabase.getInstance())).entrySet())
            if (e.getKey().toString().startsWith("online_drivers/")) driver = (Driver) e.getValue();
        assertEquals(60.1699, driver.lat, 1e-9);
        assertEquals(24.9384, driver.lng, 1e-9);
        assertEquals("FREE", driver.taxiState);
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        settings.setBoolean("usewaze", true);
        AjokkiMainActivity a = start();
        String help = "https://www.help.example/faq-mob.html";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser entry for the help URL, so the ACTION_VIEW start resolves to an
        // activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(help)), browser);
        android.view.Menu drawer = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        while (shadowOf(a).getNextStartedActivity() != null) ;   // what the first start opened (the fleet login)

        a.onNavigationItemSelected(drawer.findItem(R.id.nav_help));
        assertEquals(help, shadowOf(a).getNextStartedActivity().getDataString());

        a.onNavigationItemSelected(drawer.findItem(R.id.nav_store));
        // The store item shows the static skuDialog.
        assertTrue(AjokkiMainActivity.skuDialog.isShowing());

        a.onNavigationItemSelected(drawer.findItem(R.id.nav_showwidget));
        assertEquals(new ComponentName(app, HeadDisplayService.class), shadowOf(app).getNextStartedService().getComponent());
        assertEquals("waze://", shadowOf(a).getNextStartedActivity().getDataString());

        // Switching to normal mode clears taximode and restarts the main activity.
        a.onNavigationItemSelected(drawer.findItem(R.id.nav_normalmode));
        assertFalse(settings.getBooleanDefFalse("taximode"));
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(AjokkiMainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
