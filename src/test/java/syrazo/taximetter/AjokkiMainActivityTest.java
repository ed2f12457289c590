package syrazo.taximetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.navigation.NavigationView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import stubs.billing.PlayBilling;
import stubs.server.FleetServer;
import syrazo.taximetter.fragments.SplitPriceFragment;
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.models.ReceipeMode;
import syrazo.taximetter.odb.TempData;
import syrazo.taximetter.services.HeadDisplayService;

@RunWith(RobolectricTestRunner.class)
public class AjokkiMainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = new AppSettings(app, "SyrazoAjokki");
    private FleetServer server;
    private ActivityController<AjokkiMainActivity> activity;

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
        server.stop();
    }

    private AjokkiMainActivity start() {
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class, "com.syrazo.trippilite.firebaseinitprovider");
        activity = Robolectric.buildActivity(AjokkiMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.get();
    }

    private static String text(AjokkiMainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartShowsTheTaxiMeterAtZero() {
        AjokkiMainActivity a = start();
        assertTrue(settings.getBooleanDefFalse("taximode"));
        assertEquals(0.0, Double.parseDouble(text(a, R.id.fareBtxt)), 0);
        assertTrue(text(a, R.id.distanceBtxt), text(a, R.id.distanceBtxt).startsWith("0 "));
        assertEquals("00:00:00", text(a, R.id.timeBtxt));
        assertEquals(a.getString(R.string.taxi_free), text(a, R.id.taxistate));
    }

    @Test
    public void tripFromTheBigButtonEndsInTheReceiptAndIsSaved() throws Exception {
        dbHandle.getInstance(app).deleteAll();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PlayBilling.setPaid("trippi_subs_month", true);
        settings.setBoolean("shiftrun", true);
        settings.setDouble("taxibaseprice", 5.0);
        AjokkiMainActivity a = start();

        a.findViewById(R.id.navigation_start).performClick();        // first use: what the button starts
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        a.findViewById(R.id.navigation_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.running);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FusedGPSService.class.getName(), started.getComponent().getClassName());
        ServiceController<FusedGPSService> service = Robolectric.buildService(FusedGPSService.class, started).create().startCommand(0, 1);
        Field cb = FusedGPSService.class.getDeclaredField("mLocationCallback");
        cb.setAccessible(true);
        LocationCallback gps = (LocationCallback) cb.get(service.get());
        for (int i = 0; i < 10; i++) {              // about 89 m apart
            Location fix = new Location("fused");
            fix.setLatitude(60.17 + i * 0.0008);
            fix.setLongitude(24.94);
            fix.setSpeed(10f);
            fix.setTime(System.currentTimeMillis());
            gps.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        }
        for (int i = 0; i < 100 && text(a, R.id.timeBtxt).equals("00:00:00"); i++) {   // the meter's clock: a real one-second Timer
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        a.findViewById(R.id.navigation_start).performClick();        // now "Stop": the pay menu
        shadowOf(Looper.getMainLooper()).idle();
        SplitPriceFragment pay = (SplitPriceFragment) a.getSupportFragmentManager().findFragmentByTag("split_price_dialog");
        pay.requireView().findViewById(R.id.splitend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.running);
        service.destroy();                                             // the system stops it after AssyncGPSStop
        for (int i = 0; i < 200 && receipt() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<TripRecord> trips = dbHandle.getInstance(app).getAllTracks("0", "0", true, "");
        assertEquals(1, trips.size());
        ReceipeMode saved = new Gson().fromJson(trips.get(0).getReceipe(), ReceipeMode.class);
        assertTrue("fare " + saved.getTotalPrice(), saved.getTotalPrice() > 5.0);  // start fee and distance
        assertEquals(String.format("%.2f", saved.getTotalPrice()), trips.get(0).getFare());
        String receipt = ((TextView) receipt().findViewById(R.id.summa)).getText().toString();
        assertTrue(receipt, receipt.contains(trips.get(0).getFare()));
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
        assertTrue(receipt, receipt.contains("12.50"));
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
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(help)), browser);
        android.view.Menu drawer = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        while (shadowOf(a).getNextStartedActivity() != null) ;   // what the first start opened (the fleet login)

        a.onNavigationItemSelected(drawer.findItem(R.id.nav_help));
        assertEquals(help, shadowOf(a).getNextStartedActivity().getDataString());

        a.onNavigationItemSelected(drawer.findItem(R.id.nav_store));
        assertTrue(AjokkiMainActivity.skuDialog.isShowing());

        a.onNavigationItemSelected(drawer.findItem(R.id.nav_showwidget));
        assertEquals(new ComponentName(app, HeadDisplayService.class), shadowOf(app).getNextStartedService().getComponent());
        assertEquals("waze://", shadowOf(a).getNextStartedActivity().getDataString());

        a.onNavigationItemSelected(drawer.findItem(R.id.nav_normalmode));
        assertFalse(settings.getBooleanDefFalse("taximode"));
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(AjokkiMainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
