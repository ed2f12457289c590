package syrazo.taximetter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubs.server.FleetServer;

/** Starts the main activity as the platform would, with every server address on the fleet stand-in. */
final class MainActivityStart {

    static FleetServer fleet;

    /** Before each test: a fresh database (the dbHandle singleton outlives a test) and the hosts on the stand-in. */
    static void fresh() throws Exception {
        Field db = dbHandle.class.getDeclaredField("mInstance");
        db.setAccessible(true);
        db.set(null, null);
        if (fleet == null) fleet = new FleetServer().start(0);
        AppSettings s = new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki");
        for (String host : new String[]{"apihost", "apphost", "receipthost", "sumuphost"}) s.setDbString(host, fleet.base());
        s.setDbString("fleeturl", fleet.base() + "/");
    }

    static AjokkiMainActivity start() {
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class, "com.syrazo.trippilite.firebaseinitprovider");
        AjokkiMainActivity a = Robolectric.buildActivity(AjokkiMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }
}
