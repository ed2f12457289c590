/*
 * Robolectric tests of the OBD meter service against a simulated Bluetooth OBD adapter that is
 * wired to a shadow RFCOMM socket. The service is started with the adapter's name only, and must
 * find the paired device by that name. It runs until the broadcast distance passes 0.05 km, and is
 * then paused so the last distance and fare agree. The fare is checked against the tariff in the
 * settings and against the receipt kept in TempData after destroy. A second test pairs no device
 * and expects a "bthfail" broadcast, a self-stop and no stored receipt.
 */
package syrazo.taximetter.odb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import standin.devices.ObdAdapter;
import syrazo.taximetter.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class OBDServiceTest {
    /**
     * Merges the extras of every front broadcast; later values overwrite earlier ones, so each key
     * holds its latest value.
     */
    private final Bundle latest = new Bundle();

    @Test
    public void tripMeteredFromTheAdapterBroadcastsDistanceAndFare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting BLUETOOTH_CONNECT lets the service open the shadow socket.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(device).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The standard Serial Port Profile UUID; the adapter is attached to this socket's streams,
        // so the service must open it with the same UUID.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ObdAdapter car = new ObdAdapter(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()).start();

        AppSettings settings = new AppSettings(app, "SyrazoAjokki");
        settings.setBoolean("taximode", true);
        settings.setDouble("taxibaseprice", 5.0);
        // 100 per km makes even a short simulated distance produce a fare well above the one-drop
        // tolerance.
        settings.setDouble("activerate", 100.0);
        settings.setDouble("dropval", 0.01);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                latest.putAll(intent.getExtras());
            }
        }, new IntentFilter("com.syrazo.taximetter.trippilite.front"));

        // Only the adapter's name is given: its address is found among the paired devices.
        Intent start = new Intent(app, OBDService.class).putExtra("BTHADP", "OBDII").putExtra("BTHADDR", "")
                .putExtra("MULTI", 1f).putExtra("UPDATECYCLE", 20).putExtra("ACTIVERATE", 1);
        ServiceController<OBDService> service = Robolectric.buildService(OBDService.class, start).create().startCommand(0, 1);
        // getDouble returns 0.0 until a distance arrives; up to 1000 rounds, each advancing the
        // looper by 100 ms, wait for 0.05 km.
        for (int i = 0; i < 1000 && latest.getDouble("obddistance") < 0.05; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Paused, the meter holds still, so the last distance and fare sent belong together.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.syrazo.taximetter.obdservice.trippilite").putExtra("state", "pause"));
        // Gives the service's own thread time to act on the pause before the looper delivers what
        // is left.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("running", latest.getString("state"));
        assertEquals("A6", latest.getString("obdprotocol"));
        double km = latest.getDouble("obddistance");
        assertTrue("distance " + km, km > 0.01);
        // For example, 0.05 km at 100 per km gives 5.00, so the fare is 10.00; the 0.011 tolerance
        // allows one 0.01 drop.
        assertEquals(5.0 + Math.floor(km * 100.0 * 100.0) / 100.0, latest.getDouble("obdfare"), 0.011);
        // The adapter's engine speed must arrive in the broadcasts as well.
        assertTrue(latest.getInt("obdRPM") > 800);

        service.destroy();
        // After destroy, the receipt kept in TempData must carry the same total as the last fare
        // broadcast.
        assertEquals(latest.getDouble("obdfare"), new TempData(app).getReceipeObj().getTotalPrice(), 0.001);
    }

    @Test
    public void adapterNotPairedFailsAndSavesNoTrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth is on but no device is paired, so the name "OBDII" cannot be resolved to an
        // address.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        new AppSettings(app, "SyrazoAjokki").setBoolean("taximode", true);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                latest.putAll(intent.getExtras());
            }
        }, new IntentFilter("com.syrazo.taximetter.trippilite.front"));

        ServiceController<OBDService> service = Robolectric.buildService(OBDService.class,
                new Intent(app, OBDService.class).putExtra("BTHADP", "OBDII").putExtra("BTHADDR", "")).create().startCommand(0, 1);
        // The adapter thread broadcasts the failure before it stops the service: wait for both.
        for (int i = 0; i < 200 && !(latest.containsKey("state") && shadowOf(service.get()).isStoppedBySelf()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("bthfail", latest.getString("state"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // A failed connection leaves no receipt in TempData.
        assertNull(new TempData(app).getReceipeObj());
    }
}
