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
import android.location.LocationManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.server.FleetServer;

/** The joins the activity makes to the map, login, payment and message-centre classes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJoinsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = new AppSettings(app, "SyrazoAjokki");
    private FleetServer server;

    @Before
    public void setUp() throws Exception {
        server = new FleetServer().start(0);
        for (String key : new String[]{"apihost", "apphost", "receipthost", "sumuphost", "fleeturl"})
            settings.setDbString(key, server.base());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class, "com.syrazo.trippilite.firebaseinitprovider");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** A first start as the user answers it: the terms accepted, each permission granted, each system screen OK. */
    private AjokkiMainActivity start() {
        AjokkiMainActivity a = Robolectric.buildActivity(AjokkiMainActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.PermissionsRequest answered = null;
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

    private static RadiusMarkerClusterer layer(AjokkiMainActivity a, String name) {
        for (Overlay o : a.mOSMMapView.getOverlays())
            if (o instanceof RadiusMarkerClusterer && name.equals(((RadiusMarkerClusterer) o).getName()))
                return (RadiusMarkerClusterer) o;
        return null;
    }

    @Test
    public void servedCameraBecomesTheMapLayerAndAFixNearItRaisesTheAlert() throws Exception {
        server.putKml("speedcameras", "<kml><Document><Placemark><name>Mannerheimintie</name>"
                + "<Point><coordinates>24.9384,60.1699</coordinates></Point></Placemark></Document></kml>");
        settings.setBoolean("unlimit", true); // the camera subscription, as the fleet server grants it
        AjokkiMainActivity a = start();
        waitFor(() -> layer(a, "speedcameras") != null);
        assertEquals(1, layer(a, "speedcameras").getItems().size());

        settings.setBoolean("spcalarm", true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.1710);
        fix.setLongitude(24.9384);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.map_camera_near, "Mannerheimintie"), ShadowToast.getTextOfLatestToast());
    }
}
