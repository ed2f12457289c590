/*
 * Robolectric tests of the Bluetooth polling service that waits for the saved OBD adapter. With
 * autoconnect on and an adapter saved, the poll's own thread starts an OBD trip with that address
 * and AUTOSTART, stops itself and leaves no alarm. A global "obdpoll=disable" broadcast ends the
 * poll and cancels the single alarm it scheduled on start. Because the service acts on its own
 * thread, both tests poll with short sleeps instead of idling the looper.
 */
package syrazo.taximetter.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.odb.OBDService;

@RunWith(RobolectricTestRunner.class)
public class BTPollServiceAjokkiTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = new AppSettings(app, "SyrazoAjokki");

    @Test
    public void reachingTheSavedAdapterStartsAnObdTripAndEndsThePoll() throws InterruptedException {
        settings.setBoolean("autoconnect", true);
        // The saved name and address; the address is what must reach the started OBDService.
        settings.setODBDevice("OBDII", "00:11:22:33:44:55");
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        BTPollServiceAjokki poll = Robolectric.buildService(BTPollServiceAjokki.class).create().startCommand(0, 1).get();

        Intent started = null;
        // Waits up to about 2 s for the poll thread to start another service.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(OBDService.class.getName(), started.getComponent().getClassName());
        assertEquals("00:11:22:33:44:55", started.getStringExtra("BTHADDR"));
        assertTrue(started.getBooleanExtra("AUTOSTART", false));
        // the poll's own thread ends the poll right after starting the trip
        for (int i = 0; i < 200 && !shadowOf(poll).isStoppedBySelf(); i++) Thread.sleep(10);
        assertTrue(shadowOf(poll).isStoppedBySelf());
        // Ending the poll also cancels its alarm.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void obdpollDisableEndsThePollAndItsAlarm() {
        settings.setBoolean("autoconnect", true);
        BTPollServiceAjokki poll = Robolectric.buildService(BTPollServiceAjokki.class).create().startCommand(0, 1).get();
        // Starting the poll schedules exactly one alarm.
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // Sent with Context.sendBroadcast and not the local manager, so the poll's receiver must
        // listen on the global channel.
        app.sendBroadcast(new Intent("com.syrazo.taximetter.odb.ajokki").putExtra("obdpoll", "disable"));
        // The broadcast is delivered on the main looper, so it must be idled before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(poll).isStoppedBySelf());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }
}
